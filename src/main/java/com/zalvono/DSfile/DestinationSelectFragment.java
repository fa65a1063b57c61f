/*
 * Shows a fixed, two-entry list of destination roots, one remote and one local, inside the
 * AbsResourceFragment framework. loadMainContent() builds and sorts the entries, and
 * onLoadMainContentSucceed() puts them in a new non-checkable list fragment. Tapping an entry asks
 * the host SelectionActivity to show resource fragment 1 for the local entry and 2 for any other
 * entry. The other framework hooks do nothing or return null or false.
 */
package com.zalvono.DSfile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.AdvancedItemAdapter;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.local.CollectionItem;
import com.zalvono.DSfile.item.local.ResourceItem;
import com.zalvono.DSfile.item.local.ResourceItemComparator;
import com.zalvono.DSfile.util.FileSortType;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.ContentListFragment;
import com.zalvono.lib.manager.CacheFileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DestinationSelectFragment extends AbsResourceFragment {
    
    public static DestinationSelectFragment newInstance(Bundle args) {
        DestinationSelectFragment fragment = new DestinationSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From here on mBundle is never null: an empty Bundle stands in when no arguments were
        // given.
        mBundle = getArguments();

        if (mBundle == null) {
            mBundle = new Bundle();
        }
    }
    
    @Override
    protected void init() {
        // isInitialized is false while super.init() and the forced refresh of both panes run, and
        // becomes true only after they finish.
        isInitialized = false;
        super.init();
        refreshForce(AbsBasicFragment.RefreshMode.BOTH);
        
        isInitialized = true;
        
        View selectionModeTop = rootView.findViewById(R.id.selection_mode_top);
        View menuItemCreateFolder = selectionModeTop.findViewById(R.id.select_mode_createfolder);
        View selectionModeBottom = rootView.findViewById(R.id.selection_mode_bottom);
        // The Done button starts disabled and the create-folder action is hidden while the root
        // list is shown.
        selectionModeBottom.findViewById(R.id.btn_done).setEnabled(false);

        menuItemCreateFolder.setVisibility(View.GONE);
    }

    private void bindMainItemClickAction(final ContentListFragment fragment) {
        fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void longClick(BaseItem item, int position) {

            }

            @Override
            public void checked(BaseItem item, int position) {

            }

            @Override
            public void action(BaseItem item, int position) {
                // Only TWOROW_MODE items respond, and both entries built by addRemoteLocalItem()
                // use that type. The cast of getActivity() assumes the host is a
                // SelectionActivity.
                ResourceItem resourceItem = (ResourceItem) item;
                if (AdvancedItem.ItemType.TWOROW_MODE == resourceItem.getItemType()) {
                    // 1 shows the local destination list, 2 the remote one
                    if (resourceItem.getID().equals("LOCAL")) {
                        ((SelectionActivity) getActivity()).showResourceFragment(1);
                    } else {
                        ((SelectionActivity) getActivity()).showResourceFragment(2);
                    }
                }
            }

            @Override
            public void onMenuClick(View anchor, BaseItem item) {

            }
        });
    }
    
    /**
     * The IDs "REMOTE" and "LOCAL" are what action() compares against. Both entries use icon id 0.
     */
    private List<ResourceItem> addRemoteLocalItem() {
        List<ResourceItem> list = new ArrayList<ResourceItem>();

        CollectionItem remote = new CollectionItem(AdvancedItem.ItemType.TWOROW_MODE, "REMOTE");
        remote.setTitle(getString(R.string.remote));
        remote.setIconId(0);

        CollectionItem local = new CollectionItem(AdvancedItem.ItemType.TWOROW_MODE, "LOCAL");
        local.setTitle(getString(R.string.local_files_title));
        local.setIconId(0);

        list.add(remote);
        list.add(local);

        return list;
    }

    @Override
    protected void inputDirName() {
    }
    
    @Override
    protected void delayedRefresh(Bundle args) {
    }
    
    @Override
    protected boolean startActionMode(boolean mode) {
        return false;
    }
    
    @Override
    protected void finishSelectMode() {
    }
    
    @Override
    protected void showImagePagerFragment(String path) {
    }
    
    @Override
    protected Fragment getWebViewFragment(String url) {
        return null;
    }
    
    @Override
    protected List<? extends BaseItem> loadMainContent(final String path, CacheFileManager.EnumMode mode) throws Exception {
        // The remote-then-local insertion order does not decide what is displayed: the list is
        // re-sorted with the user's file sort type and order.
        List<ResourceItem> list = addRemoteLocalItem();
        if (list != null) {
            FileSortType sortType = Utils.getFileSortType(abActivity);
            Collections.sort(list, new ResourceItemComparator(sortType, Utils.getSortOrder(abActivity)));
        }
        return list;
    }
    
    @Override
    protected List<? extends BaseItem> loadListContent(final String path, CacheFileManager.EnumMode mode) throws Exception {
        return null;
    }
    
    @Override
    protected void onLoadMainContentSucceed(String path, List<? extends BaseItem> items) {
        // The raw List cast lets the BaseItem list reach the adapter. Each successful load builds
        // a fresh list fragment and replaces whatever is in ResourceList_Main.
        AdvancedItemAdapter itemAdapter = new AdvancedItemAdapter(abActivity, (List) items);
        AdvancedContentListFragment contentListFragment = new AdvancedContentListFragment();
        contentListFragment.setItemAdapter(itemAdapter);
        contentListFragment.setCheckable(false);
        contentListFragment.setViewMode(ContentListFragment.ViewMode.LIST);
        bindMainItemClickAction(contentListFragment);
        replaceFragment(R.id.ResourceList_Main, contentListFragment);
    }
    
    @Override
    protected void onLoadListContentSucceed(String path, List<? extends BaseItem> items) {
    }
}
