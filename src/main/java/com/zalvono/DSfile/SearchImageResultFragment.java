/*
 * A folder listing opened from search results that can page through images taken from the
 * activity's search result. When an image is opened, it copies the result items it lacks into
 * mMainRemoteList and shows them in an ImagePagerFragment. The pager's pageless loader copies the
 * remaining ones as the user pages on. The result is obtained through Callbacks, which the host
 * activity must implement; onAttach must run before an image is opened.
 */
package com.zalvono.DSfile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.AdvancedItemAdapter;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.widget.ImagePagerFragment;
import com.zalvono.DSfile.widget.SwipeControlViewPager;

import java.util.ArrayList;
import java.util.List;

public class SearchImageResultFragment extends ResourceListFragment {
    public interface Callbacks {
        SearchResultFragment getSearchFragment();
    }

    /**
     * Stays null if the activity does not implement Callbacks. The lookup in
     * showImagePagerFragment then throws, and that exception is caught there.
     */
    private Callbacks mCallbacks = null;
    private SearchResultFragment.SearchResult mSearchResult = null;

    /**
     * Both listeners live in fields rather than in the arguments.
     */
    public static ResourceListFragment newInstance(AbsResourceFragment.ItemClickListener itemClickListener,
                                                   SwipeControlViewPager.SwipeControl swapControl, Bundle data) {
        SearchImageResultFragment fragment = new SearchImageResultFragment();
        fragment.setArguments(data);
        fragment.itemClickListener = itemClickListener;
        fragment.setSwapControl(swapControl);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
    }

    void loadSearchResultContent() {
        // Only entries past the list's current size are copied, on the assumption that the leading
        // entries already match. For example, with 20 listed and 35 found, indices 20 to 34 are
        // added; when the result has fewer entries, nothing is added.
        int currentIndex = mMainRemoteList.getResourceItems().size();
        int searchResultCount = mSearchResult.getResourceItems().size();
        for (int i = currentIndex; i < searchResultCount; i++) {
            mMainRemoteList.add(i, (ResourceItem) mSearchResult.getResourceItems().get(i));
        }
    }

    private void loadRemainSearchImages(ImagePagerFragment imagePagerFragment) {
        loadSearchResultContent();
        imagePagerFragment.setImageItems(getImageItems());
        // The loading toast appears only when the pager fills the screen, in single-panel or
        // full-screen mode.
        if (!isShowTwoPanel || mIsFullScreen) {
            Toast.makeText(abActivity, R.string.loading, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void showImagePagerFragment(String path) {
        // use loading fragment, beacuse next step will run search result
        replaceFragment(R.id.ResourceList_Main, new LoadingFragment());

        // Any failure, such as no search having started yet, is only printed. The pager is then
        // built from whatever the list already holds.
        try {
            mSearchResult = mCallbacks.getSearchFragment().GetSearchResult();
            loadSearchResultContent();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<ImagePagerFragment.PagerImageItem> imageItems = getImageItems();
        // Falls back to the first image when the path is not among them.
        int position = 0;
        for (int i = 0; i < imageItems.size(); i++) {
            if (path.equals(imageItems.get(i).getPath())) {
                position = i;
                break;
            }
        }
        final ImagePagerFragment imagePagerFragment = ImagePagerFragment.newInstance(getContext(), imageItems, position);
        imagePagerFragment.setSwapControl(getSwapControl());
        imagePagerFragment.setOnImageSelectedListener(new ImagePagerFragment.OnImageSelectedListener() {
            @Override
            public void onImageSelected(ImagePagerFragment.PagerImageItem pagerImageItem, int position) {
                updateCurrentPath(pagerImageItem.getPath());
                mImageSize = pagerImageItem.getSize();

                // The last history entry is replaced rather than pushed, so swiping through images
                // does not grow the history.
                mHistoryList.set(mHistoryList.size() - 1, mCurrentPath);
                mHistoryWidget.setHistoryList(mHistoryList);

                // List selection is kept in step with the pager only in two-panel mode.
                if (!isShowTwoPanel || getListFragment() == null || getListFragment().getItemAdapter() == null) {
                    return;
                }
                List<AdvancedItem> items = ((AdvancedItemAdapter) getListFragment().getItemAdapter()).getShowingItems();
                // The search starts at the pager position, which assumes list indexes are at least
                // pager indexes. If no entry matches, nothing is checked.
                for (int i = position; i < items.size(); i++) {
                    if (mCurrentPath.equals(((BaseItem) items.get(i)).getID())) {
                        getListFragment().setItemChecked(i, true);
                        break;
                    }
                }
            }
        });
        imagePagerFragment.setPagelessLoader(new ImagePagelessLoader() {
            @Override
            public void loadMore() throws Exception {
                loadRemainSearchImages(imagePagerFragment);
            }

            @Override
            public boolean isNeedLoadMore() {
                // More is loaded while the search result holds more items than the list.
                return mSearchResult != null
                        && mSearchResult.getResourceItems().size() > mMainRemoteList.getResourceItems().size();
            }
        });
        replaceFragment(R.id.ResourceList_Main, imagePagerFragment);
    }
}
