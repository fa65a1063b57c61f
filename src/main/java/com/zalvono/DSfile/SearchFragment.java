/*
 * Search form for the search screen. It inflates the search menu, expands the SearchView at once,
 * and opens the advanced options dialog automatically the first time. Submitting text stops the
 * last server search task and starts a new one in the background. It then reports progress to the
 * activity through SearchListener: first prepare, then started with the new id. mTaskId is shared
 * by text searches and the options dialog, so whichever started last is stopped by the next text
 * search. Collapsing the search view finishes the activity.
 */
package com.zalvono.DSfile;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.IOException;

public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener {
    private SearchActivity.SearchListener mSearchListener;

    private WebApiConnectionManager mConnectionManager;
    /**
     * Id of the latest server search task, null before any search or after a failed one.
     */
    private String mTaskId;
    private String mCurrentFolderPath;
    /**
     * Written on submit and read by the background task.
     */
    private String mQuery = "";
    private SearchView mSearchView;
    /**
     * Ensures the options dialog opens automatically once per fragment instance, even if the menu
     * is rebuilt.
     */
    private boolean mIsAutoShowedAdvanceSearch;

    public static SearchFragment newInstance(SearchActivity.SearchListener listener, String currentFolderPath) {
        SearchFragment fragment = new SearchFragment();
        fragment.mSearchListener = listener;
        fragment.mCurrentFolderPath = currentFolderPath;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the shared connection manager is the web API implementation; any other type
        // fails this cast.
        mConnectionManager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
        mIsAutoShowedAdvanceSearch = false;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        setupSearch(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_item_advance_search:
                showAdvanceSearch();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void showAdvanceSearch() {
        // The id is recorded before forwarding, so a later text search stops the task started from
        // the dialog.
        SearchOptionsFragment optionsFragment = SearchOptionsFragment.newInstance(mCurrentFolderPath, mTaskId, new SearchActivity.SearchListener() {
            @Override
            public void onSearchPrepare() {
                mSearchListener.onSearchPrepare();
            }

            @Override
            public void onSearchStarted(String id) {
                mTaskId = id;
                mSearchListener.onSearchStarted(mTaskId);
            }
        });

        optionsFragment.show(getFragmentManager(), null);
    }

    private void setupSearch(Menu menu) {
        MenuItem search = menu.findItem(R.id.menu_item_search);
        if (search != null) {
            mSearchView = (SearchView) MenuItemCompat.getActionView(search);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getString(R.string.search));

            // Expanded before the listener below is attached, so this first expansion is not
            // suppressed.
            MenuItemCompat.expandActionView(search);
            MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning false suppresses any later expansion.
                    return false;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Closing the search field ends the whole search screen. The isFinishing check
                    // avoids a second finish call.
                    if (!getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                    return true;
                }
            });

            if (!mIsAutoShowedAdvanceSearch) {
                showAdvanceSearch();
                mIsAutoShowedAdvanceSearch = true;
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returns false so the SearchView handles typing itself; nothing is searched per
        // keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        mQuery = s;
        search();
        return true;
    }

    private void search() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The previous task is stopped first. A failure to stop is ignored, and the id is
                // cleared either way.
                if (mTaskId != null) {
                    try {
                        mConnectionManager.stopSearchTask(mTaskId);
                    } catch (IOException e) {
                        //ignore
                    }
                    mTaskId = null;
                }

                try {
                    // Returns the new task id, or null when the request throws.
                    return mConnectionManager.startSearch(mCurrentFolderPath, mQuery);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                mSearchListener.onSearchPrepare();
            }

            @Override
            protected void onPostExecute(String id) {
                // A null id reaches no listener, so no result listing is opened.
                if (id != null) {
                    mTaskId = id;
                    mSearchListener.onSearchStarted(mTaskId);
                }
                // Dismissed only while attached, since the fragment may have left the activity
                // during the request.
                if (isAdded()) {
                    progressDialog.dismiss();
                }
            }
        };

        progressDialog.setMessage(getString(R.string.searching));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a cancelled
                // search never reports a started id.
                task.cancel(true);
            }
        });
        progressDialog.show();
        task.execute();
    }
}
