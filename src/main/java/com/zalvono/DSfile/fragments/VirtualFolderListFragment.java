/*
 * List fragment that adds virtual ISO folders to a resource listing: after the inherited load of a
 * path it lists a fixed virtual path with the saved web API sort type and order and appends those
 * items. In two-panel mode the items go to the list panel, otherwise to the main panel. It also
 * hides the search menu item and puts the history widget into the action bar.
 */
package com.zalvono.DSfile.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.RemoteList;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.RemoteFileSortType;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.lib.manager.CacheFileManager;

import java.util.List;

public class VirtualFolderListFragment extends ResourceListFragment{
    public static VirtualFolderListFragment newInstance(AbsResourceFragment.ItemClickListener itemClickListener, SwipeControlViewPager.SwipeControl swipeControl, Bundle bundle){
        VirtualFolderListFragment fragment = new VirtualFolderListFragment();
        // The bundle is copied into the arguments; the click listener and swipe control are set
        // directly on the instance.
        fragment.setArgumentsByCopy(bundle);
        fragment.itemClickListener = itemClickListener;
        fragment.setSwapControl(swipeControl);
        return fragment;
    }

    @Override
    protected void updateCurrentPath(String path) {
        super.updateCurrentPath(path);
        // Runs after the inherited update, so the check sees the history including the new path.
        if(mHistoryList.size() == 1){
            mHistoryWidget.clearHistoryList();
        }
    }

    @Override
    protected void updateActionBarCustomView(){
        if(mActionBar != null){
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(mHistoryWidget);
        }
        // setIndicator runs even when there is no action bar.
        setIndicator();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        if(searchItem != null){
            searchItem.setVisible(false);
        }
    }

    @Override
    protected List<? extends BaseItem> loadListContent(String path, CacheFileManager.EnumMode mode) throws Exception {
        // The inherited return value is not used; the items are read back from mListRemoteList
        // after the optional append.
        super.loadListContent(path, mode);

        if(isShowTwoPanel == true){
            mListRemoteList.addNewList(loadISOFolders(mode));
        }
        return mListRemoteList.getResourceItems();
    }

    @Override
    protected List<? extends BaseItem> loadMainContent(String path, CacheFileManager.EnumMode mode) throws Exception {
        super.loadMainContent(path, mode);

        // The opposite test from loadListContent, so the virtual folders are appended in only one
        // panel at a time.
        if(isShowTwoPanel != true){
            mMainRemoteList.addNewList(loadISOFolders(mode));
        }
        return mMainRemoteList.getResourceItems();
    }

    private RemoteList loadISOFolders(CacheFileManager.EnumMode mode) throws Exception {
        RemoteFileSortType sortType = PreferenceHelper.getWebApiSortType();
        FileSortOrder sortOrder = PreferenceHelper.getWebApiSortOrder();

        // Loads from offset 0 up to Common.LOAD_LIMIT items, using the same sort settings that
        // SortOptionFragment edits.
        return mConnectionManager.listPathItems(mode, "[__VIRTUAL__ISO__]", 0, Common.LOAD_LIMIT, sortType,sortOrder);
    }
}
