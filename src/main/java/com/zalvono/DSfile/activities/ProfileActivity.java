/*
 * Builds a two-section list, saved logins from the share history and servers found by a local
 * network search, and returns the picked row to the caller as a result Intent. findHistory and
 * findHost fill separate lists and each ends in bind, which rebuilds the adapter from both with a
 * header above each, so either section can refresh without touching the other. onResume reruns
 * both, and the search holds a multicast lock from findHost until onComplete, stopFindHost or
 * onDestroy releases it. Deleting saved logins updates the history store and notifies the document
 * provider's roots URI.
 */
package com.zalvono.DSfile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.adapters.ProfileListAdapter;
import com.zalvono.DSfile.item.ProfileItem;
import com.zalvono.DSfile.util.UDCHelper;
import com.zalvono.lib.task.FindHost;
import com.zalvono.lib.task.NASInfo;
import com.zalvono.lib.util.BroadcastLocker;
import com.zalvono.lib.util.BroadcastLockerFactory;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved logins and the servers found on the local network. Picking a row returns its
 * address, account, password and HTTPS setting as extras of RESULT_OK to the login form; a saved
 * login can also be edited or deleted from its row's menu, and all of them from the options menu.
 */
public class ProfileActivity extends ToolbarActivity {

    /**
     * Result extra keys written by onSelectProfile.
     */
    public static final String IP = "ip";
    public static final String ACCOUNT = "account";
    public static final String PASSWORD = "password";
    public static final String SESSION = "session";
    public static final String IS_HTTPS = "isHttps";
    public static final String ADMIN_HTTP_PORT = "adminHttpPort";
    public static final String ADMIN_HTTPS_PORT = "adminHttpsPort";

    /**
     * Must match the authority the document provider registers, or the roots change notified below
     * reaches no one.
     */
    private static final String DOCUMENT_ROOTS_AUTHORITY = "com.zalvono.DSfile.document_provider.documents";

    /** Section titles. */
    String strHeaderHistory;
    String strHeaderDSInLAN;

    /**
     * Row whose shortcut is visible while it is selected, else null; onKeyDown acts only when it
     * is set.
     */
    private View currentSelectView;
    private ListView mProfileListView;
    /**
     * Held only while a network search runs; null otherwise.
     */
    private BroadcastLocker mLock = null;
    private ProfileListAdapter mProfileListAdapter;
    private ShareHistoryManager mShareHistoryManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mProgressBar;
    private FindHost mFindHost;

    private final List<ProfileItem> mHistoryProfileList = new ArrayList<>();
    private final List<ProfileItem> mDsInLanProfileList = new ArrayList<>();
    /**
     * Handed to the adapter at creation; bind fills the adapter from the two section lists.
     */
    private final List<ProfileItem> mProfileModelList = new ArrayList<>();

    /**
     * The values are the list adapter's view types.
     */
    public enum ProfileType {
        /**
         * Header rows use value 0 and are ignored by the click listener.
         */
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
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.history);
        strHeaderHistory = getString(R.string.history);
        strHeaderDSInLAN = getString(R.string.login_ds_in_lan);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh reloads both sections; the search's onComplete stops the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            findHistory();
            findHost();
        });
        mShareHistoryManager = ShareHistoryManager.getInstance(getApplicationContext(), "com.zalvono.dsfile");
        // The same records as the login screen uses: an empty path or the path "file".
        mShareHistoryManager.setHistoryFilter(historyRecords -> {
            List<HistoryRecord> filtered = new ArrayList<>();
            for (HistoryRecord record : historyRecords) {
                String path = record.getPath();
                // A leading slash is ignored: paths "", "file", "/file" and "/FILE" pass, while
                // "/files" and "photo" do not.
                if (TextUtils.isEmpty(path) || "file".equalsIgnoreCase(path.startsWith("/") ? path.substring(1) : path)) {
                    filtered.add(record);
                }
            }
            return filtered;
        });
        mProfileListAdapter = new ProfileListAdapter(this, getLayoutInflater(), mProfileModelList);
        mProgressBar = findViewById(R.id.progress);
        mProgressBar.setVisibility(View.GONE);
        mProfileListView = findViewById(R.id.profile_list);
        // Lets a row's own shortcut view take focus, which the D-pad handling in onKeyDown needs.
        mProfileListView.setItemsCanFocus(true);
        mProfileListView.setOnItemClickListener((parent, view, position, id) -> {
            ProfileItem item = mProfileListAdapter.getItem(position);
            // Header rows are section titles, not connections.
            if (item.getType() != ProfileType.PROFILE_HEADER) {
                onSelectProfile(item);
            }
        });
        mProfileListView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Remembered only while its shortcut is shown, for onKeyDown.
                Object holder = view != null ? view.getTag() : null;
                // A row without an ItemViewHolder tag, or one whose shortcut is hidden, clears the
                // selection.
                currentSelectView = holder instanceof ProfileListAdapter.ItemViewHolder
                        && ((ProfileListAdapter.ItemViewHolder) holder).getShortCut().isShown() ? view : null;
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        mProfileListView.setAdapter(mProfileListAdapter);
        // Run here and again on each resume; getIntent keeps the launching Intent, so its warning
        // is set again every time.
        checkIntent();
    }

    /**
     * D-pad right moves the focus from the selected row into its shortcut; up, down or left moves
     * it back to the list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (currentSelectView != null) {
            // The tag is an ItemViewHolder because onItemSelected stores only such rows.
            View shortCut = ((ProfileListAdapter.ItemViewHolder) currentSelectView.getTag()).getShortCut();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Leaves the shortcut only when it holds focus; otherwise the key falls
                    // through to normal list navigation.
                    if (shortCut.hasFocus()) {
                        shortCut.clearFocus();
                        // Made unfocusable again so the list's own D-pad movement skips it.
                        shortCut.setFocusable(false);
                        mProfileListView.requestFocus();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mProfileListView.clearFocus();
                    shortCut.setFocusable(true);
                    shortCut.requestFocus();
                    // Right is consumed whenever a shortcut row is selected, even when the
                    // shortcut already has focus.
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkIntent();
        // Both sections reload on every resume, so changes made while another screen was on top
        // show up.
        findHistory();
        findHost();
    }

    /**
     * A login that failed (from the document provider's notification) is marked in its row.
     */
    private void checkIntent() {
        String warning = getIntent().getStringExtra("WARNING");
        if (warning != null) {
            mProfileListAdapter.setWarning(warning);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the search thread and releases the multicast lock, which would otherwise stay held
        // after the screen is gone.
        stopFindHost();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profilelist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.delete_all) {
            // Only the history store and section are cleared; the network section stays.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile)
                    .setMessage(R.string.remove_all_confirm)
                    .setPositiveButton(R.string.str_yes, (dialog, which) -> {
                        for (HistoryRecord record : mShareHistoryManager.getAllHistory()) {
                            mShareHistoryManager.deleteHistory(record);
                        }
                        // The in-memory list is cleared too, since bind draws from it and not from
                        // the store.
                        mHistoryProfileList.clear();
                        notifyDocumentRoots();
                        bind();
                    })
                    .setNegativeButton(R.string.str_no, null)
                    .show();
        } else if (id == R.id.refresh) {
            findHistory();
            findHost();
        }
        return true;
    }

    /**
     * Rebuilds the history section from the saved logins; the network section stays as it is.
     */
    private void findHistory() {
        // Cleared first so a reload does not append duplicates of the same records.
        mHistoryProfileList.clear();
        for (HistoryRecord history : mShareHistoryManager.getAllHistory()) {
            ProfileItem item = new ProfileItem(ProfileType.PROFILE_HISTORY);
            item.setAddress(history.getDisplayAddress());
            item.setAccount(history.getAccount());
            item.setPassword(history.getPassword());
            item.setHttps(history.isHttps());
            mHistoryProfileList.add(item);
        }
        // The network section shows as last found, which is empty until the first search
        // completes.
        bind();
    }

    /**
     * Searches the local network again; multicast packets are received while the lock is held.
     */
    private void findHost() {
        // Ends any search still running and frees its lock, so at most one search and one lock are
        // active.
        stopFindHost();
        mLock = BroadcastLockerFactory.getMulticastLock(this);
        // The lock lets the device receive the multicast replies the search listens for; it is
        // released in onComplete or stopFindHost.
        mLock.acquire();

        mFindHost = new FindHost() {
            @Override
            public void onComplete() {
                // Rebuilds the network section from the search's full result map, not from its
                // previous contents.
                mDsInLanProfileList.clear();
                // Iterated under the map's own monitor, guarding the loop against writers that
                // lock the same object.
                synchronized (getDSInfoList()) {
                    for (NASInfo ds : getDSInfoList().values()) {
                        // Servers without an address yet are left out.
                        if (ds.isIPAvailable()) {
                            ProfileItem item = new ProfileItem(ProfileType.PROFILE_DS_IN_LAN);
                            item.setAddress(ds.getDSIP());
                            item.setName(ds.getDSName());
                            mDsInLanProfileList.add(item);
                        }
                    }
                }
                // Sorted by name ignoring case: "nas2", "Backup" and "archive" come out as
                // archive, Backup, nas2.
                mDsInLanProfileList.sort((lhs, rhs) -> lhs.getName().compareToIgnoreCase(rhs.getName()));
                bind();
                mProgressBar.setVisibility(View.GONE);
                // Stops a pull-to-refresh spinner; after a menu refresh it is already off.
                mSwipeRefreshLayout.setRefreshing(false);
                // The lock is freed as soon as results arrive; mFindHost stays set until the next
                // findHost or stopFindHost ends it.
                releaseLock();
            }
        };
        mProgressBar.setVisibility(View.VISIBLE);
        mFindHost.startWork();
    }

    private void stopFindHost() {
        if (mFindHost != null) {
            mFindHost.endThread();
            mFindHost = null;
        }
        releaseLock();
    }

    private void releaseLock() {
        // Nulling the field makes repeated calls, such as onComplete followed by stopFindHost,
        // release the lock only once.
        if (mLock != null) {
            mLock.release();
            mLock = null;
        }
    }

    public void onSelectProfile(ProfileItem profile) {
        if (profile.getType() == ProfileType.PROFILE_DS_IN_LAN) {
            UDCHelper.recordUseFindHost();
        }
        // The extras go on the Intent that started this screen, which is handed back as the
        // result.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString(IP, profile.getAddress());
        // Ports and session are passed as the item holds them; findHistory never sets them, and
        // network rows set only address and name.
        bundle.putLong(ADMIN_HTTP_PORT, profile.getAdminHttpPort());
        bundle.putLong(ADMIN_HTTPS_PORT, profile.getAdminHttpsPort());
        bundle.putString(ACCOUNT, profile.getAccount());
        bundle.putString(PASSWORD, profile.getPassword());
        bundle.putBoolean(IS_HTTPS, profile.isHttps());
        bundle.putString(SESSION, profile.getSession());
        intent.putExtras(bundle);
        // The search is stopped before finishing so its thread and lock do not outlive the choice.
        stopFindHost();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Both section titles are always shown, even over an empty section.
     */
    private void bind() {
        // Headers are added as rows, so adapter positions include them; the click listener tells
        // them apart by row type.
        mProfileListAdapter.clear();
        mProfileListAdapter.addHeader(strHeaderHistory);
        mProfileListAdapter.addAll(mHistoryProfileList);
        mProfileListAdapter.addHeader(strHeaderDSInLAN);
        mProfileListAdapter.addAll(mDsInLanProfileList);
        mProfileListAdapter.notifyDataSetChanged();
    }

    /**
     * Called by the list adapter after the user confirmed the deletion of a saved login; the row
     * is already gone from the list.
     */
    public void onDeleteSelectedHistory(ProfileItem profile) {
        if (profile == null) {
            return;
        }
        // Removed from the section list so the next bind does not show it again.
        mHistoryProfileList.remove(profile);
        // Null fields are matched as empty strings, so a login without an account matches records
        // whose account is "".
        String account = profile.getAccount() == null ? "" : profile.getAccount();
        String address = profile.getAddress() == null ? "" : profile.getAddress();
        for (HistoryRecord record : mShareHistoryManager.getAllHistory()) {
            // Every record with this account and display address is deleted, not just the first,
            // so duplicates go at once.
            if (record.getAccount().equals(account) && record.getDisplayAddress().equals(address)) {
                mShareHistoryManager.deleteHistory(record);
            }
        }
        // Unlike delete-all there is no bind here, because the adapter has already removed the
        // row.
        notifyDocumentRoots();
    }

    /**
     * The document provider lists the saved logins as its roots.
     */
    private void notifyDocumentRoots() {
        getContentResolver().notifyChange(DocumentsContract.buildRootsUri(DOCUMENT_ROOTS_AUTHORITY), null);
    }
}
