/*
 * Shows the results of a server-side search task as a list, fetching them in pages and polling
 * until the server reports the task finished. loadMainContent creates a fresh SearchResult on the
 * first load or in FORCE_MODE and fetches the first page. loadSearchResult appends up to 1000 more
 * items from the offset given by getLoaded() and, while the search is unfinished, schedules
 * mQuerySearchResult on a background HandlerThread one second later. Each poll copies the
 * accumulated items under the fragment's lock and posts them to the main thread, where
 * onLoadMainContentSucceed rebuilds the list. Copy, move, rename and delete commands carry the
 * task id, and onDestroy stops polling and asks the server to stop the task.
 */
package com.zalvono.DSfile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.command.Command;
import com.zalvono.DSfile.command.CopySearchResult;
import com.zalvono.DSfile.command.DeleteSearchResult;
import com.zalvono.DSfile.command.MoveSearchResult;
import com.zalvono.DSfile.command.RenameSearchResult;
import com.zalvono.DSfile.item.AdvancedItemAdapter;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.widget.AdvancedContentListFragment;
import com.zalvono.DSfile.widget.ContentListFragment;
import com.zalvono.lib.manager.CacheFileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends ResourceListFragment {
    private static final String LOG_TAG = SearchResultFragment.class.getSimpleName();

    /**
     * Id of the server-side search task, read from the "task_id" argument; it is sent with every
     * page fetch, every file command and the final stopSearchTask call.
     */
    private String mTaskId;

    public SearchResult GetSearchResult() {
        return mSearchResult;
    }

    /**
     * Accumulated results, shared by loadMainContent and the polling thread; it is replaced or
     * extended only while holding the fragment's monitor.
     */
    private SearchResult mSearchResult;

    /**
     * Its looper runs mQuerySearchResult, so the repeated page fetches happen on this thread.
     */
    private HandlerThread mPollingThread;

    private Handler mPollingHandler;

    /**
     * Created in onCreate, so it posts to the main thread's looper; used to hand fetched items
     * back to the UI.
     */
    private Handler mMainHandler;

    /**
     * Told when the search stops, either because the server reports it finished or because a fetch
     * failed.
     */
    private SearchActivity.SearchStopListener mListener;

    /**
     * One polling step. It takes the same lock as loadMainContent so two fetches never read the
     * same getLoaded() offset, and it copies the list so the adapter never sees later appends.
     * loadSearchResult itself schedules the next step unless the search is finished.
     */
    private Runnable mQuerySearchResult = new Runnable() {
        @Override
        public void run() {
            try {
                final List<ResourceItem> items;
                synchronized (SearchResultFragment.this) {
                    loadSearchResult();
                    items = new ArrayList<ResourceItem>(mSearchResult.getResourceItems());
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                            // Results may arrive after the fragment has been detached; they are
                            // dropped then.
                            if (isAdded())
                                onLoadMainContentSucceed(null, items);

                    }
                });
            } catch (IOException e) {
                // A failed fetch ends the polling chain, because loadSearchResult has already
                // notified the listener and scheduled nothing.
                e.printStackTrace();
            }
        }
    };

    /**
     * The click listener is stored in a field rather than in the bundle; the bundle must carry
     * "task_id" for onCreate.
     */
    public static SearchResultFragment newInstance(AbsResourceFragment.ItemClickListener itemClickListener, Bundle bundle) {
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(bundle);
        fragment.itemClickListener = itemClickListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        mTaskId = bundle.getString("task_id");

        // Started here and quit in onDestroy.
        mPollingThread = new HandlerThread("pollingSearchResult");
        mPollingThread.start();
        mPollingHandler = new Handler(mPollingThread.getLooper());
        mMainHandler = new Handler();

    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem search = menu.findItem(R.id.menu_item_search);
        if ( search != null ) search.setVisible(false);
        MenuItem sort = menu.findItem(R.id.menu_item_sort_option);
        if ( sort != null ) sort.setVisible(false);
        MenuItem add = menu.findItem(R.id.menu_item_add);
        if ( add != null ) add.setVisible(false);

        MenuItem editMenuItem = menu.findItem(R.id.menu_item_edit);
        if ( editMenuItem != null ) {
            editMenuItem.setVisible(true);
            editMenuItem.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // The pending poll is removed before the thread quits, so no further fetch runs after
        // destruction.
        if (mPollingHandler != null) mPollingHandler.removeCallbacks(mQuerySearchResult);
        if (mPollingThread != null) mPollingThread.quit();

        // stopSearchTask is network I/O, so it runs on an AsyncTask; failures are only printed.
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
    protected void init() {
        super.init();

        mHistoryWidget.setTitle(R.string.search_results);
        mHistoryWidget.setHistoryList(null);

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

    /**
     * Every command factory passes mTaskId so the operation targets this search task's results.
     */
    @Override
    protected Command createCopyCommand(ArrayList<String> fromPaths, String toPath, Common.OverWriteMode mode) {
        return new CopySearchResult(fromPaths, toPath, mode, mTaskId);
    }

    @Override
    protected Command createMoveCommand(ArrayList<String> fromPaths, String toPath, Common.OverWriteMode mode) {
        return new MoveSearchResult(fromPaths, toPath, mode, mTaskId);
    }

    @Override
    protected Command createRenameCommand(String path, String newName) {
        return new RenameSearchResult(path, newName, mTaskId);
    }

    @Override
    protected Command createDeleteCommand(String path) {
        return new DeleteSearchResult(path, mTaskId);
    }

    @Override
    protected List<? extends BaseItem> loadMainContent(String topFolder, CacheFileManager.EnumMode mode) throws Exception {
        synchronized (this) {
            // Cached results are reused unless none exist yet or FORCE_MODE is requested, which
            // discards them and fetches again from offset 0. With 2500 items loaded, a normal
            // reload returns those 2500 without a network call.
            if ( mSearchResult == null || mode == CacheFileManager.EnumMode.FORCE_MODE ) {
                mSearchResult = new SearchResult();
                loadSearchResult();
            }
            // A copy is returned so that later appends from polling do not change the list given
            // to the adapter.
            return new ArrayList<ResourceItem>(mSearchResult.getResourceItems());
        }
    }

    @Override
    protected void onLoadMainContentSucceed(String topFolder, List<? extends BaseItem> folderFileList) {
        // Captured before the rebuild; if edit mode is active and no non-hideable item remains,
        // the action mode is closed at the end.
        final boolean isEditMode = mActionModeEdit != null ? true : false;
        final AdvancedItemAdapter mainItemAdapter = new AdvancedItemAdapter(abActivity, (List) folderFileList);
        if(getBrowseMode() == AbsBasicFragment.BrowseMode.BROWSE) {
            mainItemAdapter.setMenuButtonVisible(true);
        } else {
            mainItemAdapter.setMenuButtonVisible(false);
        }

        final AdvancedContentListFragment fileFragment = new AdvancedContentListFragment();
        fileFragment.setItemAdapter(mainItemAdapter);
        fileFragment.setCheckable(false);
        fileFragment.setEditMode(isEditMode);
        fileFragment.setViewMode(mainViewMode);
        fileFragment.setOnFragmentViewCreated(new ContentListFragment.OnFragmentViewCreated() {
            @Override
            public void action() {
                refreshMenu();
                // Restores the saved scroll position once the list view exists.
                fileFragment.setSelectionFromTop(mBundle.getInt("browse_position", 0),
                        mBundle.getInt("browse_top",0));

            }
        });
        // The empty list reads "searching" while results may still arrive and switches to the
        // no-data text once the task is finished.
        fileFragment.setEmptyViewText(getString(R.string.searching));
        if(mSearchResult.isFinished()) {
            fileFragment.setEmptyViewText(getString(R.string.no_data));
        }
        //bind file item action
        bindMainItemClickAction(fileFragment);
        replaceFragment(R.id.ResourceList_Main, fileFragment);
        if(isEditMode && !mainItemAdapter.hasNonHideableItem()) {
            mActionModeEdit.finish();
        }
    }

    @Override
    protected void procCollection(ResourceItem item) {
        // A tapped collection opens through the listener as a normal browse request, with its href
        // as the only path and the current title as the parent.
        Bundle bundle = new Bundle();
        bundle.putString("browse_title", item.getTitle());
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(item.getHref());
        bundle.putStringArrayList("browse_path", paths);
        bundle.putString("browse_parent", mTitleText);
        bundle.putString("browse_mode", getBrowseMode().name());
        bundle.putString("file_action_mode", mFileActionMode.name());
        bundle.putBoolean("show_two_panel", false);

        itemClickListener.onItemClicked(bundle);
    }

    public void setSearchStopListener(SearchActivity.SearchStopListener listener) {
        mListener = listener;
    }

    private void loadSearchResult() throws IOException {
        try {
            WebApiConnectionManager manager = (WebApiConnectionManager) mConnectionManager;

            // Requests up to 1000 items starting after those already held: with 2000 loaded, the
            // next request starts at offset 2000.
            SearchResult newSearchResult = manager.listSearchResult(mTaskId, mSearchResult.getLoaded(), 1000);
            mSearchResult.addNewSearchResult(newSearchResult);
            if (mSearchResult.isFinished()) {
                if (mListener != null) mListener.onSearchStop();
            } else {
                // Removing before posting keeps at most one poll pending, even when
                // loadMainContent and a running poll both reach this point.
                mPollingHandler.removeCallbacks(mQuerySearchResult);
                mPollingHandler.postDelayed(mQuerySearchResult, 1000);
            }

        } catch (Exception e) {
            // Any failure also counts as the end of the search; the exception is then rethrown to
            // the caller.
            if (mListener != null) mListener.onSearchStop();
            throw e;
        }
    }

    /**
     * Holds the growing item list and whether the server has finished; addNewSearchResult appends
     * one page and takes that page's finished flag.
     */
    public static class SearchResult {
        private List<ResourceItem> mResourceItems;
        private boolean mIsFinished;

        public SearchResult() {
            this(new ArrayList<ResourceItem>(), false);
        }

        public SearchResult(List<ResourceItem> resourceItems, boolean isFinished) {
            mResourceItems = resourceItems;
            mIsFinished = isFinished;
        }

        public void addNewSearchResult(SearchResult newSearchResult) {
            mResourceItems.addAll(newSearchResult.getResourceItems());
            // The flag is overwritten, not combined, so the newest page decides whether polling
            // continues.
            mIsFinished = newSearchResult.isFinished();
        }

        public List<ResourceItem> getResourceItems() {
            return mResourceItems;
        }

        public boolean isFinished() {
            return mIsFinished;
        }

        /**
         * The item count doubles as the offset for the next page request.
         */
        public int getLoaded() {
            return mResourceItems.size();
        }
    }
}
