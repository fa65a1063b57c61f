/*
 * Shows a list of login targets, made of saved history records and hosts discovered on the local
 * network, and returns the chosen one to the caller. onCreate wires up the list's click, selection
 * and pull-to-refresh handlers and a history filter. onResume, the refresh menu item and
 * pull-to-refresh each reload history and start a new network discovery. findHistory and the
 * discovery callback each fill their own list and call bind, which rebuilds the adapter from both
 * lists under two headers. Picking a non-header row puts its connection fields into the result
 * intent and finishes the activity, and the delete actions remove history and notify the document
 * provider's roots.
 */
package com.zalvono.DSfile;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvono.DSfile.activities.ToolbarActivity;
import com.zalvono.lib.task.FindHost;
import com.zalvono.lib.task.NASInfo;
import com.zalvono.lib.util.BroadcastLocker;
import com.zalvono.lib.util.BroadcastLockerFactory;
import com.zalvono.lib.util.SynoURL;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProfileActivity extends ToolbarActivity {

    /**
     * Extra keys under which onSelectProfile returns the chosen profile's fields to the caller.
     */
    public static final String IP = "ip";
    public static final String ACCOUNT = "account";
    public static final String PASSWORD = "password";
    public static final String SESSION = "session";
    public static final String IS_HTTPS = "isHttps";
    public static final String ADMIN_HTTP_PORT = "adminHttpPort";
    public static final String ADMIN_HTTPS_PORT = "adminHttpsPort";

    private View currentSelectView;
    private ListView mProfileListView;
    private BroadcastLocker mLock = null;
    private ProfileListAdapter mProfileListAdapter;
    private ShareHistoryManager mShareHistoryManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MaterialProgressBar mProgressBar;
    private FindHost mFindHost;

    private final List<ProfileModel> mHistoryProfileList = new ArrayList<>();
    private final List<ProfileModel> mDsInLanProfileList = new ArrayList<>();
    private final List<ProfileModel> mProfileModelList = new ArrayList<>();

    /**
     * Row kinds in the adapter; header rows are ignored on click.
     */
    public enum ProfileType {
        PROFILE_HEADER(0),
        PROFILE_HISTORY(1),
        PROFILE_DS_IN_LAN(2);

        private final int value;
        ProfileType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setToolBar(com.zalvono.uiguideline.R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.history);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            findHistory();
            findHost();
        });
        // History is read through a shared manager instance keyed by the package string.
        mShareHistoryManager = ShareHistoryManager.getInstance(getApplicationContext(), "com.zalvono.dsfile");
        // Keeps only history records whose path is null or empty, so records that carry a path
        // never show up in this list.
        mShareHistoryManager.setHistoryFilter(new ShareHistoryManager.HistoryFilter() {
            @Override
            public List<HistoryRecord> filterHistory(List<HistoryRecord> historyRecordList) {
                List<HistoryRecord> historyRecordFiltered = new ArrayList<>();
                for(HistoryRecord historyRecord: historyRecordList) {
                    if(TextUtils.isEmpty(historyRecord.getPath())) {
                        historyRecordFiltered.add(historyRecord);
                    }
                }
                return historyRecordFiltered;
            }
        });
        mProfileListAdapter = new ProfileListAdapter(this, mProfileModelList);
        mProgressBar = (MaterialProgressBar) findViewById(R.id.progress);
        mProgressBar.setVisibility(View.GONE);
        mProfileListView = (ListView)findViewById(R.id.profile_list);
        mProfileListView.setTextFilterEnabled(true);
        mProfileListView.setClickable(true);
        mProfileListView.setItemsCanFocus(true);
        mProfileListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ProfileModel item = mProfileListAdapter.getItem(position);

                        // Headers are section titles only and carry no connection data.
                        if (item.getType() == ProfileType.PROFILE_HEADER) {
                            return;
                        }

                        onSelectProfile(item);
                    }
                });
        mProfileListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Remembers the row only when its shortcut view is visible, so the D-pad handling
                // in onKeyDown can move focus into it; any other row clears the reference.
                if(view.getTag() != null) {
                    final ProfileListAdapter.ViewHolder vh = (ProfileListAdapter.ViewHolder) view.getTag();
                    if(vh.shortCut != null && vh.shortCut.isShown()) {
                        currentSelectView = view;
                    }else {
                        currentSelectView = null;
                    }
                }else {
                    currentSelectView = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mProfileListView.setAdapter(mProfileListAdapter);
        checkIntent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // D-pad right moves focus from the list into the selected row's shortcut, and up, down and
        // left take focus back to the list when the shortcut holds it. Returning true consumes the
        // key, so the list does not also move its selection.
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(currentSelectView != null) {
                    final ProfileListAdapter.ViewHolder vh = (ProfileListAdapter.ViewHolder) currentSelectView.getTag();
                    if(vh.shortCut.hasFocus()) {
                        vh.shortCut.clearFocus();
                        // Making the shortcut unfocusable again keeps list navigation from landing
                        // on it until right is pressed again.
                        vh.shortCut.setFocusable(false);
                        mProfileListView.requestFocus();
                        return true;
                    }
                }
                break;
            // When no row with a visible shortcut is selected, this case falls through to the
            // default key handling.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(currentSelectView != null) {
                    final ProfileListAdapter.ViewHolder vh = (ProfileListAdapter.ViewHolder) currentSelectView.getTag();
                    mProfileListView.clearFocus();
                    vh.shortCut.setFocusable(true);
                    vh.shortCut.requestFocus();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, and both the history and LAN lists are rebuilt so the screen
        // reflects changes made while the activity was away.
        checkIntent();
        findHistory();
        findHost();
    }

    private void checkIntent() {
        // A WARNING extra from the launching intent is handed to the adapter; without it, the
        // adapter is left unchanged.
        String origin = getIntent().getStringExtra("WARNING");
        if (origin != null) {
            mProfileListAdapter.setWarning(origin);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the discovery thread and releases the multicast lock taken in findHost.
        mFindHost.endThread();
        if(mLock != null) {
            mLock.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuItem = getMenuInflater();
        menuItem.inflate(R.menu.menu_profilelist, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.delete_all:
                // After confirmation, clears the stored history and the in-memory copy, then
                // rebuilds the list so only the LAN section has rows.
                new AlertDialog.Builder(ProfileActivity.this)
                        .setTitle(R.string.profile)
                        .setMessage(R.string.remove_all_confirm)
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            public void onClick(DialogInterface dialog, int id) {
                                mShareHistoryManager.deleteAllHistory();
                                mHistoryProfileList.clear();
                                // Notify DocumentProvider
                                getContentResolver().notifyChange(DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents"), null);
                                bind();
                            }
                        })
                        .setNegativeButton(R.string.str_no, null)
                        .show();
                break;
            case R.id.refresh:
                findHistory();
                findHost();
                break;
        }

        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    private void findHistory() {
        // Cleared first so that repeated refreshes replace the history section rather than append
        // to it.
        mHistoryProfileList.clear();
        for (final HistoryRecord history : mShareHistoryManager.getAllHistory()) {
            ProfileModel profileModel = new ProfileModel();
            profileModel.setType(ProfileType.PROFILE_HISTORY);
            profileModel.setAddress(history.getDisplayAddress());
            profileModel.setAccount(history.getAccount());
            profileModel.setPassword(history.getPassword());
            profileModel.setHttps(history.isHttps());
            profileModel.setSession(history.getSession());
            mHistoryProfileList.add(profileModel);
        }

        bind();
    }

    private void findHost() {
        // Acquires a multicast lock for the discovery and keeps it in mLock so that onDestroy can
        // release it.
        mLock = BroadcastLockerFactory.getMulticastLock(ProfileActivity.this);
        mLock.acquire();

        mFindHost = new FindHost() {
            @Override
            public void onComplete() {
                // Runs when discovery finishes; only hosts with an available IP become LAN rows,
                // labelled with the host name they report.
                Map<String, NASInfo> mDsInfoList = getDSInfoList();

                mDsInLanProfileList.clear();

                synchronized (mDsInLanProfileList) {
                    Iterator<NASInfo> it = mDsInfoList.values().iterator();
                    while(it.hasNext()) {
                        NASInfo ds = it.next();
                        if(ds.isIPAvailable()) {
                            ProfileModel profileModel = new ProfileModel();
                            profileModel.setType(ProfileType.PROFILE_DS_IN_LAN);
                            profileModel.setAddress(ds.getDSIP());
                            profileModel.setName(ds.getDSName());
                            mDsInLanProfileList.add(profileModel);
                        }
                    }

                    // Case-insensitive name order, so for example "alpha" is listed before "Beta".
                    Collections.sort(mDsInLanProfileList, new Comparator<ProfileModel>() {
                        @Override
                        public int compare(ProfileModel lhs, ProfileModel rhs) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });

                    // Rebinding refreshes both sections; then the progress bar and the
                    // pull-to-refresh spinner are stopped.
                    bind();
                    mProgressBar.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        // The progress bar stays visible until onComplete hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mFindHost.startWork();
    }

    public void onSelectProfile(ProfileModel profileModel) {
        // Reuses the launching intent as the result, so its original extras travel back along with
        // the profile fields.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString(IP, profileModel.getAddress());
        bundle.putLong(ADMIN_HTTP_PORT, profileModel.getAdminHttpPort());
        bundle.putLong(ADMIN_HTTPS_PORT, profileModel.getAdminHttpsPort());
        bundle.putString(ACCOUNT, profileModel.getAccount());
        bundle.putString(PASSWORD, profileModel.getPassword());
        bundle.putBoolean(IS_HTTPS, profileModel.isHttps());
        bundle.putString(SESSION, profileModel.getSession());
        intent.putExtras(bundle);
        // Discovery is stopped before finishing, because its results are no longer shown.
        mFindHost.endThread();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Both headers are added even when their lists are empty, so the history section always comes
     * first and LAN hosts second.
     */
    private void bind() {
        mProfileListAdapter.clear();

        mProfileListAdapter.addHeader(getString(R.string.history));
        for(final ProfileModel profileModel: mHistoryProfileList) {
            mProfileListAdapter.add(profileModel);
        }

        mProfileListAdapter.addHeader(getString(R.string.login_ds_in_lan));
        for(final ProfileModel profileModel: mDsInLanProfileList) {
            mProfileListAdapter.add(profileModel);
        }

        mProfileListAdapter.notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onDeleteSelectedHistory(ProfileModel profileModel) {
        if(profileModel == null) return;
        mHistoryProfileList.remove(profileModel);
        String host = profileModel.getAddress();
        // The record to delete is built from a host value: the displayed address is parsed by
        // SynoURL to its original host, and if parsing fails the raw address is kept.
        try {
            host = new SynoURL(profileModel.getAddress()).getOriginalHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HistoryRecord historyRecord = new HistoryRecord(host ,profileModel.getAccount(), "");
        mShareHistoryManager.deleteHistory(historyRecord);
        // Notify DocumentProvider
        getContentResolver()
                .notifyChange(DocumentsContract.buildRootsUri("com.zalvono.DSfile.document_provider.documents"), null);
    }
}
