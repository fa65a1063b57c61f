/*
 * Runs a search screen in one container: a search form first, then a result list once a search
 * task starts, then folder views opened from list items. A stack of bundles records the history,
 * and it is popped together with the fragment back stack. Audio plays through PlaybackService. The
 * service is started and bound on the first play, reused once connected, and unbound in onDestroy.
 */
package com.zalvono.DSfile.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvono.DSfile.AudioPlay;
import com.zalvono.DSfile.BrowseHistory;
import com.zalvono.DSfile.PlaybackService;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.fragments.ResourceListFragment;
import com.zalvono.DSfile.fragments.SearchFragment;
import com.zalvono.DSfile.fragments.SearchImageResultFragment;
import com.zalvono.DSfile.fragments.SearchResultFragment;
import com.zalvono.DSfile.promotion.Promotion;
import com.zalvono.DSfile.util.Utils;

import java.util.ArrayList;
import java.util.Stack;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SearchActivity extends ToolbarActivity implements AudioPlay, BrowseHistory, SearchImageResultFragment.Callbacks {
    /**
     * Holds one bundle per history entry, with the newest on top: the result list's bundle first,
     * then one for each opened folder.
     */
    private final Stack<Bundle> mBundleStack = new Stack<>();
    private MaterialProgressBar mProgress;
    private SearchResultFragment mSearchResultFragment;
    private ServiceConnection mPlaybackConnection;
    private boolean mIsBindPlayerService = false;
    private PlaybackService mPlaybackService = null;

    private final AbsResourceFragment.ItemClickListener mDSFolderListener = new AbsResourceFragment.ItemClickListener() {
        @Override
        public void onItemClicked(Bundle bundle) {
            bundle.putBoolean("show_two_panel", false);
            // When the shown fragment is a SearchResultFragment, the opened folder gets a
            // SearchImageResultFragment; otherwise it gets a plain ResourceListFragment.
            ResourceListFragment fragment = (getSupportFragmentManager().findFragmentById(R.id.search_result) instanceof SearchResultFragment) ?
                    SearchImageResultFragment.newInstance(mDSFolderListener, null, bundle) :
                    ResourceListFragment.newInstance(mDSFolderListener, null, bundle);

            // The folder is pushed on the fragment back stack and its bundle on the history stack,
            // so popHistory can undo both.
            fragmentReplace(fragment, true);
            addToHistory(bundle);
        }
    };

    @Override
    public SearchResultFragment getSearchFragment() {
        return mSearchResultFragment;
    }

    @Override
    public void addToHistory(Bundle bundle) {
        mBundleStack.push(bundle);
    }

    @Override
    public boolean popHistory() {
        return popHistoryWithTimes(1);
    }

    @Override
    public boolean popHistoryWithTimes(int times) {
        // Pops at most what the history holds: with 2 entries and times 3, two entries are popped
        // and false is returned. With times 0 or an empty history, nothing is popped.
        int numberToPop = Math.min(mBundleStack.size(), times);
        if (numberToPop < 1) {
            return false;
        }
        final FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < numberToPop; ++i) {
            // Each step pops the fragment back stack and the bundle stack together so that they
            // stay in step.
            fm.popBackStack();
            mBundleStack.pop();
        }
        return numberToPop == times;
    }

    @Override
    public void replaceTopHistory(Bundle bundle) {
        // Needs at least one entry, because Stack.pop throws EmptyStackException on an empty
        // stack.
        mBundleStack.pop();
        mBundleStack.push(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setToolBar(R.id.toolbar);
        // Restored fragments come back without their listeners, so a recreated search screen drops
        // them and starts again from the search form below.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        mProgress = findViewById(R.id.progress);
        setDisplayHomeAsUpEnabled(false);
        // The optional starting path from the intent is handed to the search form.
        String path = getIntent().getStringExtra("browse_path");
        // onSearchPrepare shows the progress bar before a search runs, and onSearchStarted swaps
        // in the result list for the returned task id.
        SearchFragment searchFragment = SearchFragment.newInstance(new SearchListener() {
            @Override
            public void onSearchPrepare() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSearchStarted(String taskId) {
                addSearchResultFragment(taskId);
            }
        }, path);

        // The form is not put on the back stack, so back from the form leaves the activity.
        fragmentReplace(searchFragment, false);
    }

    private void fragmentReplace(Fragment frag, boolean addToStack) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.search_result, frag);
        if (addToStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Builds the result list's bundle from a one-element marker path and the task id. It replaces
     * the form without a back-stack entry but pushes its bundle as the bottom history entry.
     */
    private void addSearchResultFragment(String taskId) {
        ArrayList<String> path = new ArrayList<>();
        path.add("[__SEARCH_RESULT__]");
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("browse_path", path);
        bundle.putString("task_id", taskId);
        bundle.putBoolean("show_two_panel", false);
        SearchResultFragment fragment = SearchResultFragment.newInstance(mDSFolderListener, null, bundle);
        fragment.setSearchStopListener(new SearchStopListener() {
            @Override
            public void onSearchStop() {
                // View.post runs the hide on the UI thread, whatever thread reports the stop.
                mProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
        // Kept so that getSearchFragment can return the current result list.
        mSearchResultFragment = fragment;
        fragmentReplace(fragment, false);

        addToHistory(bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The connection is kept from bindService until it is unbound, so any binding still held,
        // connected or not, is released here.
        if (mPlaybackConnection != null) {
            unbindService(mPlaybackConnection);
            mPlaybackConnection = null;
            mPlaybackService = null;
        }
        super.onDestroy();
    }

    @Override
    public void playAudio(final String songPath) {
        // Nothing plays unless notifications are allowed. A connected service gets the path at
        // once; otherwise the service is bound and plays once the connection arrives. The play
        // count is raised in both cases.
        Utils.checkNotificationPermission(this, allowNotifications -> {
            if (allowNotifications) {
                if (mIsBindPlayerService) {
                    mPlaybackService.setSongPath(songPath);
                } else {
                    bindToServiceAndPlay(songPath);
                }
                Promotion.countPlayAudio(this);
            }
            return null;
        });
    }

    private void bindToServiceAndPlay(final String filename) {
        Intent intent = new Intent(this, PlaybackService.class);
        // Starting the service before binding keeps it running after this activity unbinds.
        startService(intent);
        if (mPlaybackConnection != null) {
            // Any earlier binding is released first, so only one connection is held. A second play
            // before the first connection arrives takes this path again.
            unbindService(mPlaybackConnection);
        }
        mPlaybackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The flag turns true only after connection, so playAudio keeps binding until
                // then.
                mIsBindPlayerService = true;
                PlaybackService.PlaybackBinder playbackBinder = (PlaybackService.PlaybackBinder) binder;
                mPlaybackService = playbackBinder.getService();
                if (filename != null) {
                    mPlaybackService.setSongPath(filename);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mIsBindPlayerService = false;
                mPlaybackService = null;
            }
        };

        bindService(intent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
    }

    public interface SearchListener {
        void onSearchPrepare();

        void onSearchStarted(String taskId);
    }

    public interface SearchStopListener {
        void onSearchStop();
    }
}
