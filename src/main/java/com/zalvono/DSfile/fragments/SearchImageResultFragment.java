/*
 * Image viewer for search results. When an image is opened, it copies the host's search results
 * into its own list, builds an ImagePagerFragment that starts at the tapped image, and replaces
 * the main area with it. Results that arrive later are appended on demand through a
 * PagelessLoader, which reports that more are needed whenever the search result holds more items
 * than the local list. In two-panel mode, paging to an image also checks the matching row in the
 * side list.
 */
package com.zalvono.DSfile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.zalvono.DSfile.PagelessLoader;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.adapters.AdvancedItemAdapter;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.widget.ContentListFragment;
import com.zalvono.DSfile.widget.ImagePagerFragment;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.lib.manager.CacheFileManager;

import java.util.ArrayList;
import java.util.List;

public class SearchImageResultFragment extends ResourceListFragment {
    /**
     * The same object that SearchResultFragment.GetSearchResult returns, not a copy, so
     * isNeedLoadMore compares against its current item count.
     */
    private SearchResultFragment.SearchResult mSearchResult = null;
    /**
     * Set only when the attaching activity implements Callbacks; if it is null, the resulting
     * exception in showImagePagerFragment is caught and printed.
     */
    private Callbacks mCallbacks = null;

    public interface Callbacks {
        SearchResultFragment getSearchFragment();
    }

    public static SearchImageResultFragment newInstance(AbsResourceFragment.ItemClickListener itemClickListener, SwipeControlViewPager.SwipeControl swipeControl, Bundle bundle) {
        SearchImageResultFragment fragment = new SearchImageResultFragment();
        fragment.setArgumentsByCopy(bundle);
        fragment.itemClickListener = itemClickListener;
        fragment.setSwapControl(swipeControl);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SearchImageResultFragment.Callbacks) {
            mCallbacks = (SearchImageResultFragment.Callbacks) activity;
        }
    }

    /**
     * Appends only the items past the local list's size. For example, with 20 local items and 45
     * results, indexes 20 to 44 are added. This relies on both lists sharing the same leading
     * items.
     */
    private void loadSearchResultContent() {
        int fromIdx = mMainRemoteList.getResourceItems().size();
        int toIdx = mSearchResult.getResourceItems().size();
        for(int i = fromIdx; i < toIdx; i++) {
            mMainRemoteList.add(i, mSearchResult.getResourceItems().get(i));
        }
    }

    private void loadRemainSearchImages(ImagePagerFragment imagePagerFragment) {
        loadSearchResultContent();
        imagePagerFragment.setImageItems(extractImageItemList(mMainRemoteList.getResourceItems()));
        // The toast appears only when the pager fills the screen, that is, in single-panel mode or
        // in full screen.
        if (!isShowTwoPanel || mIsFullScreen) Toast.makeText(abActivity, R.string.loading, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void showImagePagerFragment(String path, CacheFileManager.EnumMode mode) {
        // A loading placeholder fills the area until the pager replaces it at the end of this
        // method.
        replaceFragment(R.id.ResourceList_Main, LoadingFragment.newInstance());
        // Any failure while fetching or copying the results is printed, and the pager is built
        // from whatever the local list already holds.
        try {
            mSearchResult = mCallbacks.getSearchFragment().GetSearchResult();
            loadSearchResultContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the path is not among the images, the pager starts at the first image.
        int currentImageIdx = 0;
        ArrayList<ImagePagerFragment.PagerImageItem> imageItems = extractImageItemList(mMainRemoteList.getResourceItems());
        for (int i = 0; i < imageItems.size(); i++) {
            if (path.equals(imageItems.get(i).getPath())) {
                currentImageIdx = i;
                break;
            }
        }
        final ImagePagerFragment imagePagerFragment = ImagePagerFragment.newInstance(imageItems, currentImageIdx);
        imagePagerFragment.setSwapControl(getSwipeControl());
        imagePagerFragment.setOnImageSelectedListener((imageItem, imageIdx) -> {
            updateCurrentPath(imageItem.getPath());
            mImageSize = imageItem.getSize();
            ContentListFragment contentListFragment = getListFragment();
            if (isShowTwoPanel && contentListFragment != null) {
                AdvancedItemAdapter adapter = (AdvancedItemAdapter) contentListFragment.getItemAdapter();
                if (adapter != null) {
                    List<AdvancedItem> advancedItemList = adapter.getShowingItems();
                    // The scan starts at the image's index instead of zero and stops at the first
                    // row whose id equals the new current path.
                    int currentSlaverPosition = imageIdx;
                    for (; currentSlaverPosition < advancedItemList.size(); currentSlaverPosition++) {
                        if (mCurrentPath.equals(advancedItemList.get(currentSlaverPosition).getId())) {
                            contentListFragment.setItemChecked(currentSlaverPosition, true);
                            break;
                        }
                    }
                }
            }
        });

        imagePagerFragment.setPagelessLoader(new PagelessLoader<Void>() {
            @Override
            public Void loadMore() {
                loadRemainSearchImages(imagePagerFragment);
                return null;
            }

            @Override
            public boolean isNeedLoadMore() {
                // For example, 45 results against 30 local items returns true; once both counts
                // match, loading stops.
                return mSearchResult != null && mSearchResult.getResourceItems().size() > mMainRemoteList.getResourceItems().size();
            }
        });

        replaceFragment(R.id.ResourceList_Main, imagePagerFragment);
    }
}
