// Stand-in for the maker's history library: ShareHistoryManager, the app's saved logins. Records
// are kept in the app's own SharedPreferences (one file per package name) as JSON through Gson,
// latest first, with at most one record marked for auto-login. queryHistoryFromOtherApp imports
// the logins the maker's other installed apps offer through their HistoryShareProvider (found by
// its intent-filter action ACTION_SHARE_HISTORY).
package com.zalvono.sylib.history;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareHistoryManager {

    /** The server service a login was made to. */
    public enum SynoService {
        DSM, FILE, WEBDAV
    }

    /** Narrows the records the manager hands out. */
    public interface HistoryFilter {
        List<HistoryRecord> filter(List<HistoryRecord> records);
    }

    /** Called once the logins of other apps have been looked up. */
    public interface QueryHistoryListener {
        void onQueryFinished();
    }

    public interface QueryLoginInfoListener {
        /** The most recent login, when none is marked for auto-login. */
        void onGetLatestLoginInfo(HistoryRecord historyRecord);

        /** The login saved with auto-login on (and not disabled since). */
        void onGetAutoLoginInfo(HistoryRecord historyRecord);

        /** There is no saved login. */
        void onQueryLoginInfoFail();

        /** Not called by this stand-in. */
        void onGetLatestLoginFullInfo(HistoryRecord historyRecord);
    }

    /** Authority of an app's HistoryShareProvider: its history name, then this suffix. */
    public static final String SHARE_AUTHORITY_SUFFIX = ".sylib.history.share";
    /** Intent-filter action a HistoryShareProvider declares, so the other apps find it. */
    public static final String ACTION_SHARE_HISTORY = "com.zalvono.sylib.history.SHARE_HISTORY";
    /** Columns of a shared record. */
    static final String[] SHARE_COLUMNS = {"address", "account", "path", "http_port", "https_port", "https", "service"};

    private static final String PREFS_PREFIX = "sylib_share_history_";
    private static final String KEY_RECORDS = "records";
    private static final String KEY_AUTO_LOGIN = "auto_login_key";
    private static final Map<String, ShareHistoryManager> sInstances = new HashMap<>();

    private final Context mApp;
    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();
    private HistoryFilter mFilter;

    private ShareHistoryManager(Context context, String packageName) {
        mApp = appOf(context);
        mPrefs = mApp.getSharedPreferences(PREFS_PREFIX + packageName, Context.MODE_PRIVATE);
    }

    private static Context appOf(Context context) {
        return context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /** One manager per package name (and per running application). */
    public static ShareHistoryManager getInstance(Context context, String packageName) {
        synchronized (sInstances) {
            ShareHistoryManager manager = sInstances.get(packageName);
            if (manager == null || manager.mApp != appOf(context)) {
                manager = new ShareHistoryManager(context, packageName);
                sInstances.put(packageName, manager);
            }
            return manager;
        }
    }

    public synchronized void setHistoryFilter(HistoryFilter filter) {
        mFilter = filter;
    }

    /** All saved logins that pass the filter, latest first. */
    public synchronized List<HistoryRecord> getAllHistory() {
        List<HistoryRecord> records = load();
        if (mFilter != null) {
            List<HistoryRecord> filtered = mFilter.filter(new ArrayList<>(records));
            records = filtered == null ? new ArrayList<>() : new ArrayList<>(filtered);
        }
        return records;
    }

    /**
     * Saves the login as the latest one, replacing a record of the same server, port, scheme,
     * path and account. With isAutoLogin it becomes the auto-login record; without it, an
     * auto-login mark on that same record is removed.
     */
    public synchronized void saveLoginInfo(HistoryRecord record, boolean isAutoLogin) {
        if (record == null) {
            return;
        }
        List<HistoryRecord> records = load();
        String key = record.key();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).key().equals(key)) {
                records.remove(i);
            }
        }
        record.savedTime = System.currentTimeMillis();
        records.add(0, record);
        SharedPreferences.Editor editor = mPrefs.edit().putString(KEY_RECORDS, mGson.toJson(records));
        if (isAutoLogin) {
            editor.putString(KEY_AUTO_LOGIN, key);
        } else if (key.equals(mPrefs.getString(KEY_AUTO_LOGIN, null))) {
            editor.remove(KEY_AUTO_LOGIN);
        }
        editor.apply();
    }

    public synchronized void deleteHistory(HistoryRecord record) {
        if (record == null) {
            return;
        }
        List<HistoryRecord> records = load();
        String key = record.key();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).key().equals(key)) {
                records.remove(i);
            }
        }
        SharedPreferences.Editor editor = mPrefs.edit().putString(KEY_RECORDS, mGson.toJson(records));
        if (key.equals(mPrefs.getString(KEY_AUTO_LOGIN, null))) {
            editor.remove(KEY_AUTO_LOGIN);
        }
        editor.apply();
    }

    /** No record is used for auto-login until one is saved with auto-login again. */
    public synchronized void disableAutoLogin() {
        mPrefs.edit().remove(KEY_AUTO_LOGIN).apply();
    }

    /**
     * Reports the auto-login record if there is one among the filtered records, otherwise the
     * latest record, otherwise a failure. The listener is called before this method returns.
     */
    public void getLoginInfo(QueryLoginInfoListener listener) {
        List<HistoryRecord> records = getAllHistory();
        if (records.isEmpty()) {
            listener.onQueryLoginInfoFail();
            return;
        }
        String autoKey;
        synchronized (this) {
            autoKey = mPrefs.getString(KEY_AUTO_LOGIN, null);
        }
        if (autoKey != null) {
            for (HistoryRecord record : records) {
                if (record.key().equals(autoKey)) {
                    listener.onGetAutoLoginInfo(record);
                    return;
                }
            }
        }
        listener.onGetLatestLoginInfo(records.get(0));
    }

    /**
     * Reads, in the background, the logins the maker's other installed apps share (their providers
     * for ACTION_SHARE_HISTORY whose authority ends with SHARE_AUTHORITY_SUFFIX) and saves those not kept yet, without a
     * password. The listener is then called on the main thread.
     */
    public void queryHistoryFromOtherApp(QueryHistoryListener listener) {
        new Thread(() -> {
            List<ResolveInfo> providers = mApp.getPackageManager()
                    .queryIntentContentProviders(new Intent(ACTION_SHARE_HISTORY), 0);
            if (providers != null) {
                for (ResolveInfo info : providers) {
                    ProviderInfo provider = info.providerInfo;
                    if (provider != null && provider.authority != null
                            && provider.authority.endsWith(SHARE_AUTHORITY_SUFFIX)
                            && !mApp.getPackageName().equals(provider.packageName)) {
                        importFrom(Uri.parse("content://" + provider.authority));
                    }
                }
            }
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(listener::onQueryFinished);
            }
        }, "ShareHistoryManager").start();
    }

    private void importFrom(Uri uri) {
        try (Cursor cursor = mApp.getContentResolver().query(uri, SHARE_COLUMNS, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                boolean https = cursor.getInt(5) != 0;
                String service = cursor.getString(6);
                HistoryRecord record = new HistoryRecord(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), https ? cursor.getInt(4) : cursor.getInt(3), "", https,
                        service == null ? null : SynoService.valueOf(service), "");
                synchronized (this) {
                    boolean known = false;
                    for (HistoryRecord saved : load()) {
                        known |= saved.key().equals(record.key());
                    }
                    if (!known) {
                        saveLoginInfo(record, false);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // a provider that cannot be read is skipped
        }
    }

    /** All saved records, unfiltered, latest first (what HistoryShareProvider serves). */
    synchronized List<HistoryRecord> getSavedRecords() {
        return load();
    }

    private List<HistoryRecord> load() {
        String json = mPrefs.getString(KEY_RECORDS, null);
        List<HistoryRecord> records = null;
        if (json != null) {
            try {
                records = mGson.fromJson(json, new TypeToken<List<HistoryRecord>>() { }.getType());
            } catch (JsonParseException e) {
                records = null;
            }
        }
        if (records == null) {
            return new ArrayList<>();
        }
        records.removeAll(Collections.singleton(null));
        Collections.sort(records, (a, b) -> Long.compare(b.savedTime, a.savedTime));
        return records;
    }
}
