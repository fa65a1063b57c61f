/*
 * A resource list that adds virtual ISO folders to the entries loaded by ResourceListFragment. In
 * two-panel mode the folders are appended to the side list, and otherwise to the main list. The
 * folders are fetched with the sort field and direction that SortOptionFragment stores, and the
 * search menu item is hidden.
 */
package com.zalvono.DSfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.lib.manager.CacheFileManager;

import java.util.List;

public class VirtualFolderListFragment extends ResourceListFragment {
    /**
     * The click listener and swipe control are set directly on the new instance and are not stored
     * in the arguments bundle.
     */
    public static VirtualFolderListFragment newInstance(AbsResourceFragment.ItemClickListener itemClickCallback,
                                                              SwipeControlViewPager.SwipeControl swapControl,
                                                              Bundle arguments) {
        VirtualFolderListFragment f = new VirtualFolderListFragment();
        f.setArguments(arguments);
        f.itemClickListener = itemClickCallback;
        f.setSwapControl(swapControl);
        return f;
    }

    @Override
    protected void init() {
        super.init();
        mHistoryWidget.setHistoryList(null);
    }

    @Override
    protected void updateActionBarCustomView() {
        // The history widget is shown as the custom view only when an action bar exists, but the
        // indicator is set in both cases.
        if(mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(mHistoryWidget);
        }
        this.setIndicator();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the menu has no search item, so hiding it is skipped then.
        MenuItem menuItem = menu.findItem(R.id.menu_item_search);
        if(menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    @Override
    protected List<? extends BaseItem> loadListContent(String path, CacheFileManager.EnumMode mode) throws Exception {
        // The value returned by super is ignored; the list returned here is read from
        // mListRemoteList after the ISO folders may have been appended.
        super.loadListContent(path,mode);
        if(isShowTwoPanel) {
            mListRemoteList.addNewList(loadISOFolders(mode));
        }
        return mListRemoteList.getResourceItems();
    }

    @Override
    protected List<? extends BaseItem> loadMainContent(String path, CacheFileManager.EnumMode mode) throws Exception {
        super.loadMainContent(path,mode);
        // The opposite condition to loadListContent, so for a given isShowTwoPanel the ISO folders
        // are added to exactly one of the two lists.
        if(! isShowTwoPanel) {
            mMainRemoteList.addNewList(loadISOFolders(mode));
        }
        return mMainRemoteList.getResourceItems();
    }


    /**
     * Reads the keys that SortOptionFragment writes, with "name" and "asc" used when nothing is
     * stored yet; exceptions from the connection manager propagate to the load methods above.
     */
    private RemoteList loadISOFolders(CacheFileManager.EnumMode mode) throws Exception {
        SharedPreferences prefs = abActivity.getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE);
        String sortType = prefs.getString("webapi_sort_type", "name");
        String sortOrder = prefs.getString("webapi_sort_order", "asc");
        return mConnectionManager.listPathItems(mode, "[__VIRTUAL__ISO__]",0,1000,sortType,sortOrder);
    }

}
