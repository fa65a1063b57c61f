/*
 * Search entry screen. It inflates a search menu whose search view is expanded at once, opens the
 * advanced search dialog the first time the menu is built, and starts a server-side search when a
 * query is submitted. search() shows a progress dialog, then on a background AsyncTask stops any
 * running task and starts a new one, and reports the new task id through the SearchListener. The
 * task id field is shared between this path and the advanced dialog's wrapped listener, so the
 * search that started most recently is the one stopped next. SSL handshake and peer verification
 * failures go to the certificate handler, which reruns the search if the user chooses to trust the
 * certificate.
 */
package com.zalvono.DSfile.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.activities.CertificateManageActivity;
import com.zalvono.DSfile.activities.SearchActivity;
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Receives the prepare and started events for searches started from this fragment and from the
     * advanced dialog.
     */
    private SearchActivity.SearchListener mSearchListener;
    private String mCurrentFolderPath;
    /**
     * Makes the advanced dialog open automatically only once per fragment instance, even if the
     * options menu is built again.
     */
    private boolean mIsAutoShowedAdvanceSearch;
    private WebApiConnectionManager mConnectionManager;
    private String mQuery = "";
    private SearchView mSearchView;
    /**
     * Id of the latest server-side search task; it is handed to the advanced dialog and stopped
     * before a new search starts.
     */
    private String mTaskId;

    public static SearchFragment newInstance(SearchActivity.SearchListener listener,
                                             String folderPath) {
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.mSearchListener = listener;
        searchFragment.mCurrentFolderPath = folderPath;
        return searchFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The superclass result is returned in every case, so this item is not reported as
        // consumed here.
        if (id == R.id.menu_item_advance_search) {
            showAdvanceSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAdvanceSearch() {
        // Wraps the outer listener so that a search started from the dialog also updates mTaskId,
        // which keeps a later stop aimed at the right task.
        SearchActivity.SearchListener searchListener = new SearchActivity.SearchListener() {
            @Override
            public void onSearchPrepare() {
                mSearchListener.onSearchPrepare();
            }

            @Override
            public void onSearchStarted(String taskId) {
                mTaskId = taskId;
                mSearchListener.onSearchStarted(taskId);
            }
        };
        SearchOptionsFragment advanceSearchFragment = SearchOptionsFragment.newInstance(mCurrentFolderPath, mTaskId, searchListener);
        advanceSearchFragment.show(getFragmentManager(), null);
    }

    private void setupSearch(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        if (searchItem != null) {
            mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getString(R.string.search));
            // The search box opens expanded, and collapsing it (handled below) finishes the
            // activity, so closing the search box leaves the whole search screen.
            MenuItemCompat.expandActionView(searchItem);
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    //do not need to do anything.
                    return false;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // The guard avoids calling finish while the activity is already finishing;
                    // returning true lets the collapse go ahead.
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
    public boolean onQueryTextSubmit(String query) {
        mQuery = query;
        search();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; a search starts only
        // when the query is submitted.
        return false;
    }

    private void search () {
        // The dialog is created before the task so that both the cancel listener and onPostExecute
        // can refer to it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            private Exception exception = null;
            @Override
            protected String doInBackground(Void... params) {
                String taskId =null;
                //stop previous task
                if (mTaskId != null) {
                    try {
                        mConnectionManager.stopSearchTask(mTaskId);
                    } catch (IOException e) {
                        //do nothing
                    }
                    mTaskId = null;
                }
                try {
                    // On any IOException, taskId stays null and the exception is kept for
                    // onPostExecute, which runs on the main thread.
                    taskId = mConnectionManager.startSearch(mCurrentFolderPath, mQuery);
                } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                    exception = e;
                } catch (IOException e) {
                    e.printStackTrace();
                    exception = e;
                }
                return taskId;
            }

            @Override
            protected void onPreExecute() {
                 mSearchListener.onSearchPrepare();
            }

            @Override
            protected void onPostExecute(String taskId) {
                // A null task id with no stored exception shows no message; other errors produce a
                // toast only while the fragment is attached.
                if (taskId != null) {
                    mTaskId = taskId;
                    mSearchListener.onSearchStarted(mTaskId);
                } else if (exception instanceof SSLHandshakeException
                        || exception instanceof SSLPeerUnverifiedException) {
                    // The retry calls search() again, which builds a new dialog and task; mTaskId
                    // is already null at this point, so nothing is stopped first.
                    handleCertificateException(exception, () -> {
                        search();
                    });
                } else if (exception != null && isAdded()) {
                    Toast.makeText(getActivity(), exception.toString(), Toast.LENGTH_LONG).show();
                }
                // The dialog is dismissed only while the fragment is attached.
                if (isAdded()) {
                    progressDialog.dismiss();
                }
            }
        };

        progressDialog.setMessage(getString(R.string.searching));
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog cancels the task with interruption; AsyncTask then calls
        // onCancelled instead of onPostExecute, so a task id that arrives after cancellation is
        // never stored or reported.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
        progressDialog.show();
        task.execute();
    }

    /**
     * correctAction runs only if the user chooses to trust the certificate; choosing not to trust
     * it ends the flow with no retry.
     */
    protected void handleCertificateException(Exception exception, Runnable correctAction) {
        CertificateUtil.INSTANCE.handleCertificateError(exception,
            getActivity(),
            new AbstractCertificateUtil.CallBack() {
                @Override
                public void trust() {
                    correctAction.run();
                }

                @Override
                public void unTrust() {
                    //do nothing
                }
            },
            CertificateManageActivity.class);
    }
}
