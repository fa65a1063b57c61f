/*
 * Hosts the search flow in the search_result container. It first shows the search form, and
 * replaces it with a result listing once a search task id arrives. Folders opened from a listing
 * are pushed onto the back stack, and the progress bar is shown when a search is prepared and
 * hidden when the result fragment reports a stop. Audio playback goes through PlaybackService,
 * which is started and bound on first use and then reused through the binding.
 */
package com.zalvono.DSfile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.zalvono.DSfile.activities.ToolbarActivity;
import com.zalvono.DSfile.app.AbsResourceFragment;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SearchActivity extends ToolbarActivity implements AudioPlay, SearchImageResultFragment.Callbacks {
    public interface SearchListener {
        void onSearchPrepare();

        void onSearchStarted(String id);
    }

    public interface SearchStopListener {
        void onSearchStop();
    }

    /**
     * Null until the first search starts; SearchImageResultFragment reaches the current results
     * through getSearchFragment.
     */
    private SearchResultFragment mSearchResultFragment;

    private MaterialProgressBar mProgress;

    /**
     * True only between onServiceConnected and onServiceDisconnected; playAudio uses it to decide
     * whether to rebind.
     */
    private boolean mIsBindPlayerService = false;
    private ServiceConnection mPlaybackConnection;
    private PlaybackService mPlaybackService = null;

    @Override
    public SearchResultFragment getSearchFragment() {
        return mSearchResultFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setToolBar(com.zalvono.uiguideline.R.id.toolbar);
        // Restored fragments come back without their listeners, so a recreated search screen drops
        // them and starts again from the search form below.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        mProgress = (MaterialProgressBar) findViewById(R.id.progress);
        setDisplayHomeAsUpEnabled(false);

        // The folder to search in, possibly null, passed on to the form and from there to the
        // search calls.
        String path = getIntent().getStringExtra("browse_path");
        SearchFragment searchFragment = SearchFragment.newInstance(new SearchListener() {
            @Override
            public void onSearchPrepare() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSearchStarted(String id) {
                addSearchResultFragment(id);
            }
        }, path);
        // Not added to the back stack, so it is the bottom screen of the flow.
        fragmentReplace(searchFragment, false);
    }

    private void fragmentReplace(Fragment fragment, boolean isAddToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.search_result, fragment);
        if (isAddToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    private void addSearchResultFragment(String taskId) {
        ArrayList<String> browsePath = new ArrayList<>();
        // A single fixed marker entry stands in for a real folder path for the result listing.
        browsePath.add("[__SEARCH_RESULT__]");
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("browse_path", browsePath);
        bundle.putString("task_id", taskId);
        bundle.putBoolean("show_two_panel", false);
        SearchResultFragment searchResultFragment = SearchResultFragment.newInstance(mDSFolderListener, bundle);
        searchResultFragment.setSearchStopListener(new SearchStopListener() {
            @Override
            public void onSearchStop() {
                // post runs the hiding on the UI thread, whatever thread reports the stop.
                mProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
        mSearchResultFragment = searchResultFragment;
        // The form is replaced without a back-stack entry, so back from the results does not
        // return to it.
        fragmentReplace(searchResultFragment, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up arrow behaves like back: it pops a folder opened from the results, or leaves
            // the screen.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        // Any bind request still held is released, connected or pending. The service was also
        // started, so unbinding does not stop it.
        if (mPlaybackConnection != null) {
            unbindService(mPlaybackConnection);
            mPlaybackConnection = null;
            mPlaybackService = null;
        }
        super.onDestroy();
    }

    private AbsResourceFragment.ItemClickListener mDSFolderListener = new AbsResourceFragment.ItemClickListener() {
        @Override
        public void onItemClicked(Bundle data) {
            // Every listing opened from here is forced to single-panel mode.
            data.putBoolean("show_two_panel", false);
            ResourceListFragment fragment;
            // Only a folder opened while the result listing is shown gets the image-aware
            // fragment. Folders opened from any other listing get a plain ResourceListFragment.
            if (getSupportFragmentManager().findFragmentById(R.id.search_result) instanceof SearchResultFragment) {
                fragment = SearchImageResultFragment.newInstance(mDSFolderListener, null, data);
            } else {
                fragment = ResourceListFragment.newInstance(mDSFolderListener, null, data);
            }
            // Recorded on the back stack so back returns to the previous listing.
            fragmentReplace(fragment, true);
        }
    };

    @Override
    public void playAudio(String filePath) {
        // Once bound, the path goes straight to the service. Otherwise it is applied in
        // onServiceConnected after binding.
        if (mIsBindPlayerService) {
            mPlaybackService.setSongPath(filePath);
        } else {
            bindToServiceAndPlay(filePath);
        }
    }

    private void bindToServiceAndPlay(final String filename) {
        Intent intent = new Intent(SearchActivity.this, PlaybackService.class);
        startService(intent);

        // A call made before the previous bind connected releases that bind first, so at most one
        // connection is held.
        if (mPlaybackConnection != null) {
            unbindService(mPlaybackConnection);
        }
        mPlaybackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mIsBindPlayerService = true;
                PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) service;
                mPlaybackService = binder.getService();
                // A null name only binds the service without setting a song.
                if (filename != null) {
                    mPlaybackService.setSongPath(filename);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mIsBindPlayerService = false;
                mPlaybackService = null;
            }
        };
        bindService(intent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
    }
}
