/*
 * Result list for one server-side search task, whose id comes from the arguments. The first load,
 * or a forced reload, creates a fresh SearchResult and fetches items. Each fetch that leaves the
 * search unfinished schedules another fetch one second later on a private HandlerThread, and each
 * scheduled fetch posts a snapshot of all items back to the main thread, where the list is
 * rebuilt. Copy, move, rename and delete use search-specific commands that carry the task id.
 * Destroying the fragment cancels polling, quits the thread and asks the server to stop the task,
 * while a stop listener is told when the search finishes or a fetch fails.
 */
package com.zalvono.DSfile.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.activities.SearchActivity;
import com.zalvono.DSfile.adapters.AdvancedItemAdapter;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.command.Command;
import com.zalvono.DSfile.command.CopySearchResult;
import com.zalvono.DSfile.command.DeleteSearchResult;
import com.zalvono.DSfile.command.MoveSearchResult;
import com.zalvono.DSfile.command.RenameSearchResult;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.resource.CollectionItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.lib.manager.CacheFileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends ResourceListFragment {
    private static final String LOG_TAG = "SearchResultFragment";
    private HandlerThread mPollingThread;
    private Handler mPollingHandler;
    private Handler mMainHandler;
    private SearchResult mSearchResult;
    private SearchActivity.SearchStopListener mListener;
    private String mTaskId = "";
    /**
     * Runs on the polling thread. Locking on the fragment serialises it with loadMainContent, and
     * the items are copied inside the lock so the main thread never iterates a list that another
     * fetch is appending to.
     */
    private final Runnable mQuerySearchResult = () -> {
        try {
            final List<ResourceItem> items;
            synchronized (SearchResultFragment.this) {
                loadSearchResult();
                items = new ArrayList<>(mSearchResult.getResourceItems());
            }
            // The isAdded check drops results that arrive after the fragment has left its
            // activity.
            mMainHandler.post(() -> {
                if (isAdded()) {
                    onLoadMainContentSucceed(null, items);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    };

    public static SearchResultFragment newInstance (AbsResourceFragment.ItemClickListener itemClickListener,
                                                   SwipeControlViewPager.SwipeControl swapControl, Bundle bundle) {
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArgumentsByCopy(bundle);
        fragment.itemClickListener = itemClickListener;
        fragment.setSwapControl(swapControl);
        return fragment;
    }

    public SearchResult GetSearchResult() {
        return mSearchResult;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key yields null, which replaces the empty default.
            mTaskId = arguments.getString("task_id");
        }
        // Both handlers must exist before the first load, because loadSearchResult posts to
        // mPollingHandler.
        mPollingThread = new HandlerThread("pollingSearchResult");
        mPollingThread.start();
        mPollingHandler = new Handler(mPollingThread.getLooper());
        // Handler() binds to the current thread's looper, here the main thread, so results posted
        // to it reach the UI thread.
        mMainHandler = new Handler();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Search, sort and add are hidden in the result list, while edit is forced visible and
        // enabled.
        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        if (searchItem != null) searchItem.setVisible(false);
        MenuItem sortOptionItem = menu.findItem(R.id.menu_item_sort_option);
        if (sortOptionItem != null) sortOptionItem.setVisible(false);
        MenuItem addItem = menu.findItem(R.id.menu_item_add);
        if (addItem != null) addItem.setVisible(false);
        MenuItem editItem = menu.findItem(R.id.menu_item_edit);
        if (editItem != null) {
            editItem.setVisible(true);
            editItem.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // Any pending poll is removed before the thread quits, so no further fetch starts.
        if (mPollingHandler != null) {
            mPollingHandler.removeCallbacks(mQuerySearchResult);
        }
        if (mPollingThread != null) {
            mPollingThread.quit();
        }
        // The stop request is network I/O, so it runs on a background task; failures are only
        // printed.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    ((WebApiConnectionManager) mConnectionManager).stopSearchTask(mTaskId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
        super.onDestroy();
    }

    @Override
    protected void initOnViewCreated() {
        super.initOnViewCreated();
        mHistoryWidget.setTitleResId(R.string.search_results);
    }

    @Override
    protected void updateCurrentPath(String curPath) {
        super.updateCurrentPath(curPath);
        if (mHistoryList.size() == 1) {
            mHistoryWidget.clearHistoryList();
        }
    }

    @Override
    protected void updateActionBarCustomView() {
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(mHistoryWidget);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Command createCopyCommand(ArrayList<String> selectedPaths, String destPath, OverWriteMode overWriteMode) {
        return new CopySearchResult(selectedPaths, destPath, overWriteMode, mTaskId);
    }

    @Override
    protected Command createMoveCommand(ArrayList<String> selectedPaths, String destPath, OverWriteMode overWriteMode) {
        return new MoveSearchResult(selectedPaths, destPath, overWriteMode, mTaskId);
    }

    @Override
    protected Command createRenameCommand(String path, String newName) {
        return new RenameSearchResult(path, newName, mTaskId);
    }

    @Override
    protected Command createDeleteCommand(String path) {
        return new DeleteSearchResult(path, mTaskId);
    }


    /**
     * Runs under the fragment lock. A new SearchResult is created only when none exists or the
     * mode is FORCE_MODE. The pending poll is removed first because loadSearchResult schedules its
     * own, which keeps only one poll chain running. Otherwise this returns a copy of everything
     * gathered so far.
     */
    @Override
    protected List<? extends BaseItem> loadMainContent(String path, CacheFileManager.EnumMode mode) throws Exception {
        synchronized (this) {
            if (mSearchResult == null || mode == CacheFileManager.EnumMode.FORCE_MODE) {
                mPollingHandler.removeCallbacks(mQuerySearchResult);
                mSearchResult = new SearchResult();
                loadSearchResult();
            }
            return new ArrayList<>(mSearchResult.getResourceItems());
        }
    }

    @Override
    protected void onLoadMainContentSucceed(String path, List<? extends BaseItem> items) {
        // Called for the initial load and after every poll with a full snapshot. The whole list
        // fragment is rebuilt each time, keeping the edit state and restoring the scroll position
        // from mBundle once its view exists.
        boolean isEditing = mActionModeEdit != null;
        AdvancedItemAdapter adapter = new AdvancedItemAdapter(abActivity, (List) items);
        // hide Menu button in other modes
        adapter.setMenuButtonVisible(getBrowseMode() == AbsBasicFragment.BrowseMode.BROWSE);
        final AdvancedContentListFragment contentFragment = AdvancedContentListFragment.newInstance();
        contentFragment.setItemAdapter(adapter);
        contentFragment.setCheckable(false);
        contentFragment.setEditMode(isEditing);
        contentFragment.setViewMode(mainViewMode);
        contentFragment.setOnFragmentViewCreated(() -> {
            refreshMenu();
            contentFragment.setSelectionFromTop(mBundle.getInt("browse_position", 0),
                    mBundle.getInt("browse_top", 0));
            contentFragment.setSwipeRefreshEnable(false);
        });
        // The empty text reads as searching until the result is marked finished, and as no data
        // after that.
        contentFragment.setEmptyViewText(getString(R.string.searching));
        if (mSearchResult.isFinished()) {
            contentFragment.setEmptyViewText(getString(R.string.no_data));
        }

        bindMainItemClickAction(contentFragment);
        replaceFragment(R.id.ResourceList_Main, contentFragment);

        // clear selection if all item can not hide
        if (isEditing && !adapter.hasCanNotHideItem()) {
            mActionModeEdit.finish();
        }
    }

    @Override
    protected void processCollection(CollectionItem item) {
        // A collection is opened as a path list whose first element is a fixed marker followed by
        // the collection's href, with two-panel display turned off.
        Bundle args = new Bundle();
        args.putString("browse_title", item.getTitle());
        ArrayList<String> paths = new ArrayList<>();
        paths.add("[__SEARCH_RESULT__]");
        paths.add(item.getHref());
        args.putStringArrayList("browse_path", paths);
        args.putString("browse_parent", mTitleText);
        args.putString("browse_mode", getBrowseMode().name());
        args.putString("file_action_mode", mFileActionMode.name());
        args.putBoolean("show_two_panel", false);

        itemClickListener.onItemClicked(args);

    }

    public void setSearchStopListener(SearchActivity.SearchStopListener listener) {
        mListener = listener;
    }
    /**
     * Callers must hold the fragment lock and have a non-null mSearchResult. Each fetch asks for
     * up to 1000 items starting at getLoaded(); for example, with 1200 items held, the next
     * request starts at offset 1200.
     */
    private void loadSearchResult() throws IOException {
        try {
            WebApiConnectionManager connectionManager = ((WebApiConnectionManager) mConnectionManager);
            SearchResult searchResult = connectionManager.listSearchResult(mTaskId, mSearchResult.getLoaded(), 1000);
            mSearchResult.addNewSearchResult(searchResult);
            // When the result is finished, the listener is notified; otherwise the next poll runs
            // after 1000 ms.
            if (mSearchResult.isFinished()) {
                if (mListener != null) {
                    mListener.onSearchStop();
                }
            } else {
                mPollingHandler.postDelayed(mQuerySearchResult, 1000);
            }
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onSearchStop();
            }
            throw e;
        }

    }

    /**
     * Accumulates items across fetches, while the finished flag always follows the latest fetch.
     */
    public static class SearchResult {
        private final List<ResourceItem> mResourceItems;
        private boolean mIsFinished;

        public SearchResult() {
            this(new ArrayList<>(), false);
        }

        public SearchResult(List<ResourceItem> resourceItems, boolean finished) {
            this.mResourceItems = resourceItems;
            this.mIsFinished = finished;
        }

        /**
         * Items are appended without checking for duplicates, and the finished flag is overwritten
         * by the incoming one.
         */
        public void addNewSearchResult(SearchResult result) {
            mResourceItems.addAll(result.getResourceItems());
            mIsFinished = result.isFinished();
        }

        public List<ResourceItem> getResourceItems() {
            return mResourceItems;
        }

        public boolean isFinished() {
            return mIsFinished;
        }

        /**
         * The count of items held so far, used as the offset for the next fetch.
         */
        public int getLoaded() {
            return mResourceItems.size();
        }
    }
}
