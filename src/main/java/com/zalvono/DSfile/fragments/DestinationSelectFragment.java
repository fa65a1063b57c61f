/*
 * Lets the user pick between two sources, remote and local, as a plain list. A tap tells the
 * hosting SelectionActivity which resource fragment to show. loadMainContent builds and sorts the
 * two entries, onLoadMainContentSucceed wraps them in a non-checkable list fragment, and
 * bindMainItemClickAction routes the taps. The other browsing hooks of AbsResourceFragment are
 * left empty or return null or false, since this screen lists no folder contents, starts no action
 * mode and creates no folders. initOnViewCreated triggers the load, then disables the done button
 * and hides the create-folder control.
 */
package com.zalvono.DSfile.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.activities.SelectionActivity;
import com.zalvono.DSfile.adapters.AdvancedItemAdapter;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.local.CollectionItem;
import com.zalvono.DSfile.item.local.ResourceItem;
import com.zalvono.DSfile.item.local.ResourceItemComparator;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.LocalFileSortType;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.ContentListFragment;
import com.zalvono.lib.manager.CacheFileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DestinationSelectFragment extends AbsResourceFragment {

    /**
     * Hands the bundle over through setArgumentsByCopy rather than setArguments; onCreate reads
     * the result back into mBundle.
     */
    public static DestinationSelectFragment newInstance(Bundle bundle) {
        DestinationSelectFragment fragment = new DestinationSelectFragment();
        fragment.setArgumentsByCopy(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty bundle when no arguments were set, so mBundle is not null when
        // onCreate returns.
        mBundle = getArguments();
        if (mBundle == null) {
            mBundle = new Bundle();
        }
    }

    @Override
    protected boolean startActionMode(boolean checked) {
        return false;
    }

    @Override
    protected void delayedRefresh(Bundle savedInstanceState) {
    }

    @Override
    protected void showImagePagerFragment(String folderHref, CacheFileManager.EnumMode mode) {
    }

    @Override
    protected Fragment getWebViewFragment(String href) {
        return null;
    }

    /**
     * Returns null because this screen has only the top-level list built by loadMainContent and no
     * sub-list to load.
     */
    @Override
    protected List<? extends BaseItem> loadListContent(String href, CacheFileManager.EnumMode mode) {
        return null;
    }

    @Override
    protected void onLoadListContentSucceed(String href, @NonNull List<? extends BaseItem> items) {
    }

    /**
     * Ignores href and mode, builds the two source entries and orders them with the sort type and
     * sort order stored in PreferenceHelper.
     */
    @Override
    protected List<? extends BaseItem> loadMainContent(String href, CacheFileManager.EnumMode mode) {
        List<ResourceItem> addRemoteItems = addRemoteLocalItem();
        LocalFileSortType sortType = PreferenceHelper.getFileSortType();
        FileSortOrder order = PreferenceHelper.getFileSortOrder();
        addRemoteItems.sort(new ResourceItemComparator(sortType, order));
        return addRemoteItems;
    }

    private List<ResourceItem> addRemoteLocalItem() {
        // Each SourceOptions constant becomes one CollectionItem whose id is the constant's name,
        // the same string the click handler compares with LOCAL.name(). Its title comes from the
        // string resource at getId(), and its icon id is set to 0.
        return Stream.of(SourceOptions.REMOTE, SourceOptions.LOCAL)
                .map(sourceOption -> {
                    ResourceItem item = new CollectionItem(sourceOption.name(), AdvancedItem.ItemType.TWO_ROW_MODE);
                    item.setTitle(getString(sourceOption.getId()));
                    item.setIconId(0);
                    return item;
                })
                .collect(Collectors.toList());
    }

    @Override
    protected void onLoadMainContentSucceed(String href, @NonNull List<? extends BaseItem> items) {
        // Keeps only ResourceItem entries and drops anything else the base class passes in,
        // because the adapter takes a list of ResourceItem.
        List<ResourceItem> resourceItemList = new ArrayList<>();
        for (BaseItem item : items) {
            if (item instanceof ResourceItem) {
                resourceItemList.add(((ResourceItem) item));
            }
        }
        final AdvancedItemAdapter itemAdapter = new AdvancedItemAdapter(abActivity, resourceItemList);
        AdvancedContentListFragment fragment = AdvancedContentListFragment.newInstance();
        fragment.setItemAdapter(itemAdapter);
        fragment.setCheckable(false);
        fragment.setViewMode(ContentListFragment.ViewMode.LIST);
        // Swipe refresh is turned off from the view-created callback, once the list fragment's
        // view exists; these two entries are fixed and have nothing to reload.
        fragment.setOnFragmentViewCreated(() -> fragment.setSwipeRefreshEnable(false));
        bindMainItemClickAction(fragment);
        replaceFragment(R.id.ResourceList_Main, fragment);
    }

    private void bindMainItemClickAction(ContentListFragment fragment) {
        fragment.setOnItemClickAction(new ContentListFragment.OnItemClickAction() {
            @Override
            public void action(BaseItem item, int position) {
                ResourceItem currentItem = (ResourceItem) item;
                // Taps on any item not in TWO_ROW_MODE are ignored; both entries built by
                // addRemoteLocalItem use that mode.
                if (AdvancedItem.ItemType.TWO_ROW_MODE != currentItem.getItemType()) {
                    return;
                }

                // The cast assumes the host is a SelectionActivity; getActivity() returns null
                // after detach, so a late tap does nothing.
                SelectionActivity activity = (SelectionActivity) getActivity();
                if (activity == null) {
                    return;
                }
                // The LOCAL entry opens resource fragment 1, and every other entry, which here is
                // REMOTE, opens fragment 2.
                if (currentItem.getId().equals(SourceOptions.LOCAL.name())) {
                    activity.showResourceFragment(1);
                } else {
                    activity.showResourceFragment(2);
                }
            }

            @Override
            public void checked(BaseItem item, int position) {
            }

            @Override
            public void longClick(BaseItem item, int position) {
            }

            @Override
            public void onMenuClick(View v, BaseItem item) {
            }
        });
    }

    @Override
    protected void inputDirName() {
    }

    @Override
    protected void initOnViewCreated() {
        // isInitialized stays false while the base setup and the forced refresh of both content
        // areas run, and turns true only after both finish.
        isInitialized = false;
        super.initOnViewCreated();
        refreshForce(AbsBasicFragment.RefreshMode.BOTH);
        isInitialized = true;
        View selectionModeLayoutTop = rootView.findViewById(R.id.selection_mode_top);
        View selectModeCreatFolder = selectionModeLayoutTop.findViewById(R.id.select_mode_createfolder);
        View selectionModeBottom = rootView.findViewById(R.id.selection_mode_bottom);
        View btnDone = selectionModeBottom.findViewById(R.id.btn_done);
        // No destination is chosen at this level yet, so the done button starts disabled and the
        // create-folder control is hidden.
        btnDone.setEnabled(false);
        selectModeCreatFolder.setVisibility(View.GONE);
    }
}
