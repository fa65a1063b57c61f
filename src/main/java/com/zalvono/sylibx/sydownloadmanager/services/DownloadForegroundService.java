/*
 * Runs download tasks inside a dataSync foreground service, keeping the download engine and the
 * provider's task table in step. Each start intent first promotes the service to the foreground,
 * then starts the shared DownloadManager once and dispatches on its "action" extra. Every task
 * change goes to the manager and is mirrored as a status row update through the content resolver.
 * URLs paused by a foreground-service timeout are kept in SharedPreferences so that only those
 * tasks are resumed later. The service stops itself once the manager reports no queued or running
 * tasks, either after a command or on a local completed or exception broadcast.
 */
package com.zalvono.sylibx.sydownloadmanager.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.ServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.sylibx.sydownloadmanager.R;
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;
import com.zalvono.sylibx.sydownloadmanager.models.WebDavDownloadData;
import com.zalvono.sylibx.sydownloadmanager.net.CookieManager;
import com.zalvono.sylibx.sydownloadmanager.providers.SynoDownloadContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DownloadForegroundService extends Service {
    public static final String TAG = DownloadForegroundService.class.getSimpleName();

    public static final String INTENT_UPDATE_PROGRESS = "update_progress";
    public static final String INTENT_PRE_EXECUTE = "pre_execute";
    public static final String INTENT_COMPLETED = "completed";
    public static final String INTENT_EXCEPTION = "exception";
    public static final String INTENT_FGS_START_REJECTED = "fgs_start_rejected";
    public static final String INTENT_FGS_TIMEOUT = "fgs_timeout";

    public static final String ACTION_ADD_TASK = "add_task";
    public static final String ACTION_ADD_WEBDAV_TASK = "add_webdav_task";
    public static final String ACTION_PAUSE_TASK = "pause_task";
    public static final String ACTION_RESUME_TASK = "resume_task";
    public static final String ACTION_DELETE_TASK = "delete_task";
    public static final String ACTION_DELETE_TASK_WITH_FOLDER = "delete_task_with_folder";
    public static final String ACTION_PAUSE_ALL_TASKS = "pause_all_tasks";
    public static final String ACTION_RESUME_ALL_TASKS = "resume_all_tasks";
    public static final String ACTION_RESUME_TIMEOUT_TASKS = "resume_timeout_tasks";
    public static final String ACTION_DELETE_ALL_TASKS = "delete_all_tasks";
    public static final String ACTION_SET_COOKIE = "set_cookie";
    public static final String ACTION_SET_THREAD_POOL_SIZE = "thread_pool_size";

    public static final String STATUS_PAUSED = "paused";
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_WAITING = "waiting";
    public static final String STATUS_DOWNLOADING = "downloading";
    public static final String STATUS_FAILED = "failed";

    public static final String NOTI_CHANNEL_ID = "download_manager_notification";

    public static final String ACTION = "action";
    public static final String STATUS = "status";
    public static final String PAUSED_TASK_COUNT = "paused_task_count";
    public static final String ERROR_CODE = "error_code";
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String DOWNLOAD_DATA = "downloadData";
    public static final String DOWNLOAD_SPEED = "download_speed";
    public static final String TOTAL_SIZE = "totalSize";
    public static final String DOWNLOAD_SIZE = "download_size";
    public static final String FILE_NAME = "fileName";
    public static final String DOWNLOAD_PATH = "downloadPath";
    public static final String COOKIE = "cookie";
    public static final String HOST = "host";
    public static final String THREAD_POOL_SIZE = "threadPoolSize";

    private static final int NOTIFY_ID = 1;
    private static final int NO_START_ID = 0;
    private static final String PREFS_NAME = "sydownloadmanager_service";
    private static final String PREF_KEY_TIMEOUT_PAUSED_URLS = "timeout_paused_urls";

    /**
     * Obtained uninitialised in onCreate; startManage runs only through initializeManager, after a
     * successful foreground promotion.
     */
    private DownloadManager mDownloadManager;
    /**
     * Makes startManage run at most once per service instance, even though both onCreate and every
     * accepted command call initializeManager.
     */
    private boolean mInitialized = false;
    /**
     * Latest start id, passed to stopSelf(int) so a stop is ignored by the platform if a newer
     * start request has arrived since.
     */
    private int mLastStartId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannelAfterOreo();
        mDownloadManager = DownloadManager.getInstanceWithoutInit(this);
        registerMessageReceiver();
        // The manager is started only when promotion succeeds; if it fails here, onStartCommand
        // tries again and initialises on its first successful promotion.
        if (doStartForeground()) {
            initializeManager();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mLastStartId = startId;

        // Promotion is attempted on every command because a start request for a foreground service
        // needs startForeground to be called for that request.
        if (!doStartForeground()) {
            Log.w(TAG, "foreground promotion rejected, dropping command");
            // Rejected commands are not run; their extras are rebroadcast so a sender can learn
            // which request was dropped.
            notifyForegroundRejected(intent);
            // The service is stopped only when nothing is queued or running, so active downloads
            // keep it alive even though this command is dropped.
            if (!hasActiveTasks()) {
                stopSelf(mLastStartId);
            }
            return START_NOT_STICKY;
        }

        initializeManager();

        if (intent != null) {
            Bundle args = intent.getExtras();
            if (args != null) {
                String action = args.getString(DownloadForegroundService.ACTION);
                // An empty or missing action, or one that matches no branch, runs no task change
                // but still reaches stopWhenIdle below. Matching ignores case, so "ADD_TASK" also
                // adds a task.
                if (!TextUtils.isEmpty(action)) {
                    if (action.equalsIgnoreCase(ACTION_SET_COOKIE)) {
                        String host = args.getString(DownloadForegroundService.HOST);
                        String cookie = args.getString(DownloadForegroundService.COOKIE);
                        CookieManager.getInstance(this).setCookieString(host, cookie);
                    } else if (action.equalsIgnoreCase(ACTION_SET_THREAD_POOL_SIZE)) {
                        // getInt returns 0 when the extra is missing, so that value is passed on
                        // to the manager as the pool size.
                        int threadPoolSize = args.getInt(DownloadForegroundService.THREAD_POOL_SIZE);
                        mDownloadManager.setThreadPoolSize(threadPoolSize);
                    } else if (action.equalsIgnoreCase(ACTION_ADD_TASK)) {
                        DownloadData downloadData = args.getParcelable(DownloadForegroundService.DOWNLOAD_DATA);
                        addTask(downloadData);
                    } else if (action.equalsIgnoreCase(ACTION_ADD_WEBDAV_TASK)) {
                        WebDavDownloadData downloadData = args.getParcelable(DownloadForegroundService.DOWNLOAD_DATA);
                        addWebDavTask(downloadData);
                    } else if (action.equalsIgnoreCase(ACTION_PAUSE_TASK)) {
                        String url = args.getString(DownloadForegroundService.DOWNLOAD_URL);
                        pauseTask(url);
                    } else if (action.equalsIgnoreCase(ACTION_RESUME_TASK)) {
                        String url = args.getString(DownloadForegroundService.DOWNLOAD_URL);
                        resumeTask(url);
                    } else if (action.equalsIgnoreCase(ACTION_DELETE_TASK)) {
                        String url = args.getString(DownloadForegroundService.DOWNLOAD_URL);
                        deleteTask(url, false);
                    } else if (action.equalsIgnoreCase(ACTION_DELETE_TASK_WITH_FOLDER)) {
                        String url = args.getString(DownloadForegroundService.DOWNLOAD_URL);
                        deleteTask(url, true);
                    } else if (action.equalsIgnoreCase(ACTION_PAUSE_ALL_TASKS)) {
                        pauseAllTasks();
                    } else if (action.equalsIgnoreCase(ACTION_RESUME_ALL_TASKS)) {
                        resumeAllTasks();
                    } else if (action.equalsIgnoreCase(ACTION_RESUME_TIMEOUT_TASKS)) {
                        resumeTimeoutTasks();
                    } else if (action.equalsIgnoreCase(ACTION_DELETE_ALL_TASKS)) {
                        deleteAllTasks();
                    }
                }
            }
        }

        // Each command ends with an idle check, so a delete or pause that empties the queue also
        // ends the service.
        stopWhenIdle();

        // Successful commands return the platform's default start mode, unlike the rejected path,
        // which is explicitly not sticky.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        // Called when the dataSync foreground service has run out of time.
        Log.w(TAG, "dataSync foreground service timed out, pausing all active tasks");

        // Leave the foreground state and stop the service before pausing the tasks.
        stopForeground();
        // Uses the latest start id, so a command that arrived after the last recorded one keeps
        // the service from being stopped.
        stopSelf(mLastStartId);

        // The returned count is the number of provider rows moved to paused, sent to listeners as
        // PAUSED_TASK_COUNT.
        int pausedTaskCount = pauseAllTasksForTimeout();

        Intent i = new Intent(INTENT_FGS_TIMEOUT);
        i.putExtra(STATUS, STATUS_PAUSED);
        i.putExtra(PAUSED_TASK_COUNT, pausedTaskCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Only intents with extras are reported; a null intent or one without extras produces no
     * broadcast.
     */
    private void notifyForegroundRejected(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Intent i = new Intent(INTENT_FGS_START_REJECTED);
            i.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    private void stopForeground() {
        // STOP_FOREGROUND_REMOVE also dismisses the notification shown under NOTIFY_ID.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * Order matters: the manager gets the task first, any timeout mark for the URL is dropped so a
     * later timeout resume will not touch it, old unfinished rows for the same URL are removed,
     * and only then is a new row inserted as waiting. Returns the inserted row's Uri.
     */
    private Uri addTask(DownloadData downloadData) {
        mDownloadManager.addTask(downloadData);
        removeTimeoutPausedUrl(downloadData.getUrl());
        deleteStaleTaskRows(downloadData.getUrl());

        ContentValues values = new ContentValues();
        values.put("filename", downloadData.getFileName());
        values.put("url", downloadData.getUrl());
        values.put("total_size", downloadData.getTotalSize());
        values.put("download_path", downloadData.getDownloadPath());
        values.put("userInputAddress", downloadData.getUserInputAddress());
        values.put("quickconnectID", downloadData.getQuickConnectID());
        values.put("status", STATUS_WAITING);

        return getContentResolver().insert(mDownloadManager.getProviderAuthority(), values);
    }

    /**
     * Same sequence as addTask, but the row also records the WEBDAV download type and the ETag and
     * auth header values from the data.
     */
    private Uri addWebDavTask(WebDavDownloadData downloadData) {
        mDownloadManager.addTask(downloadData);
        removeTimeoutPausedUrl(downloadData.getUrl());
        deleteStaleTaskRows(downloadData.getUrl());

        ContentValues values = new ContentValues();
        values.put("filename", downloadData.getFileName());
        values.put("url", downloadData.getUrl());
        values.put("total_size", downloadData.getTotalSize());
        values.put("download_path", downloadData.getDownloadPath());
        values.put("download_type", SynoDownloadContentProvider.ENUM_DOWNLOAD_TYPE.WEBDAV.name());
        values.put("headerETag", downloadData.getHeaderETag());
        values.put("headerAuth", downloadData.getHeaderAuth());
        values.put("userInputAddress", downloadData.getUserInputAddress());
        values.put("quickconnectID", downloadData.getQuickConnectID());
        values.put("status", STATUS_WAITING);

        return getContentResolver().insert(mDownloadManager.getProviderAuthority(), values);
    }

    /**
     * Removes unfinished rows that DownloadManager.equalUrls treats as the same download as url;
     * completed rows are kept. The LIKE prefix only narrows the query, and equalUrls makes the
     * final decision.
     */
    private void deleteStaleTaskRows(String url) {
        String escapedUrl = url.split("_sid")[0]
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
        Cursor cursor = getContentResolver().query(
                mDownloadManager.getProviderAuthority(),
                new String[]{"url"},
                "url like ? escape '\\' and status != ? ",
                new String[]{escapedUrl + "%", STATUS_COMPLETED},
                null);
        if (cursor == null) {
            return;
        }

        // Matching URLs are gathered first and deleted only after the cursor is closed, so no rows
        // are deleted while the query result is still being read.
        List<String> staleUrls = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String staleUrl = cursor.getString(0);
                if (DownloadManager.equalUrls(staleUrl, url)) {
                    staleUrls.add(staleUrl);
                }
            }
        } finally {
            cursor.close();
        }

        // Each stale row is deleted by exact URL, quoted with sqlEscapeString because this where
        // clause has no argument array.
        for (String staleUrl : staleUrls) {
            getContentResolver().delete(
                    mDownloadManager.getProviderAuthority(),
                    "url=" + DatabaseUtils.sqlEscapeString(staleUrl),
                    null);
        }
    }

    /**
     * Only rows whose url exactly equals the given string are updated; the return value is the
     * number of rows changed, which is 0 for an unknown URL.
     */
    private int pauseTask(String url) {
        mDownloadManager.pauseTask(url);
        // A manual pause clears any timeout mark, so a later timeout resume will not restart a
        // task the user paused.
        removeTimeoutPausedUrl(url);

        ContentValues values = new ContentValues();
        values.put("status", STATUS_PAUSED);

        return getContentResolver().update(
                mDownloadManager.getProviderAuthority(),
                values,
                "url=" + DatabaseUtils.sqlEscapeString(url),
                null);
    }

    /**
     * The row goes back to waiting rather than downloading; downloading is not set anywhere in
     * this class.
     */
    private int resumeTask(String url) {
        mDownloadManager.resumeTask(url);
        removeTimeoutPausedUrl(url);

        ContentValues values = new ContentValues();
        values.put("status", STATUS_WAITING);

        return getContentResolver().update(
                mDownloadManager.getProviderAuthority(),
                values,
                "url=" + DatabaseUtils.sqlEscapeString(url),
                null);
    }

    /**
     * Drops the timeout mark as well, so resumeTimeoutTasks never meets a URL whose task was
     * deleted here.
     */
    private int deleteTask(String url, boolean deleteFolder) {
        mDownloadManager.deleteTask(url, deleteFolder);
        removeTimeoutPausedUrl(url);

        return getContentResolver().delete(
                mDownloadManager.getProviderAuthority(),
                "url=" + DatabaseUtils.sqlEscapeString(url),
                null
        );
    }

    /**
     * Clears every timeout mark, since after an explicit pause-all none of those tasks should
     * resume automatically. Paused, completed and failed rows keep their status.
     */
    private int pauseAllTasks() {
        mDownloadManager.pauseAllTasks();
        clearTimeoutPausedUrls();

        ContentValues values = new ContentValues();
        values.put("status", STATUS_PAUSED);
        return getContentResolver().update(
                mDownloadManager.getProviderAuthority(),
                values,
                "status = ? or status = ? ",
                new String[]{STATUS_DOWNLOADING, STATUS_WAITING});
    }

    /**
     * Adds the URLs of every downloading or waiting row to the URLs already marked, so marks from
     * an earlier timeout that were never resumed are kept.
     */
    private int pauseAllTasksForTimeout() {
        Set<String> timeoutPausedUrls = getTimeoutPausedUrls();
        Cursor cursor = getContentResolver().query(
                mDownloadManager.getProviderAuthority(),
                null,
                "status = ? or status = ? ",
                new String[]{STATUS_DOWNLOADING, STATUS_WAITING},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                timeoutPausedUrls.add(
                        cursor.getString(cursor.getColumnIndexOrThrow("url")));
            }
            cursor.close();
        }
        // Store the list synchronously before pausing, so only these tasks are resumed later.
        saveTimeoutPausedUrls(timeoutPausedUrls, true);
        // The engine is paused only after the set is saved, so the marks are stored before any
        // task stops.
        mDownloadManager.pauseAllTasks();

        ContentValues values = new ContentValues();
        values.put("status", STATUS_PAUSED);
        return getContentResolver().update(
                mDownloadManager.getProviderAuthority(),
                values,
                "status = ? or status = ? ",
                new String[]{STATUS_DOWNLOADING, STATUS_WAITING});
    }

    /**
     * Only marked URLs whose row is still paused go back to waiting and to the manager. A task
     * resumed, deleted or finished in the meantime updates 0 rows and is skipped.
     */
    private void resumeTimeoutTasks() {
        Set<String> timeoutPausedUrls = getTimeoutPausedUrls();
        if (timeoutPausedUrls.isEmpty()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("status", STATUS_WAITING);
        for (String url : timeoutPausedUrls) {
            int updatedRows = getContentResolver().update(
                    mDownloadManager.getProviderAuthority(),
                    values,
                    "url = ? and status = ? ",
                    new String[]{url, STATUS_PAUSED});
            // The row is updated before the manager resumes the task, so a URL with no paused row
            // is never handed to the engine.
            if (updatedRows > 0) {
                mDownloadManager.resumeTask(url);
            }
        }
        // Marks are cleared after the loop, whether or not each URL was resumed, so a second call
        // does nothing.
        clearTimeoutPausedUrls();
    }

    private void stopWhenIdle() {
        // Idle means the manager's queued count plus its downloading count is 0.
        if (hasActiveTasks()) {
            return;
        }

        stopForeground();
        stopSelf(mLastStartId);
    }

    private boolean hasActiveTasks() {
        return mDownloadManager.getQueueTaskCount() + mDownloadManager.getDownloadingTaskCount() > 0;
    }

    /**
     * Idempotent: the flag is set before startManage runs, so the manager is started only once per
     * service instance.
     */
    private void initializeManager() {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        mDownloadManager.startManage();
    }

    private Set<String> getTimeoutPausedUrls() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copied into a new HashSet because a set returned by SharedPreferences must not be
        // modified; callers add to and remove from the copy. With no stored value the result is an
        // empty set.
        return new HashSet<>(prefs.getStringSet(PREF_KEY_TIMEOUT_PAUSED_URLS, Collections.emptySet()));
    }

    private void saveTimeoutPausedUrls(Set<String> urls) {
        saveTimeoutPausedUrls(urls, false);
    }

    /**
     * commit writes synchronously and is used on the timeout path, where the service is being
     * stopped; apply writes in the background for ordinary updates.
     */
    private void saveTimeoutPausedUrls(Set<String> urls, boolean immediate) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(PREF_KEY_TIMEOUT_PAUSED_URLS, urls);
        if (immediate) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Compares with DownloadManager.equalUrls rather than equals, so every stored variant of the
     * same download is removed, and more than one entry may go. The set is written back only when
     * something changed.
     */
    private void removeTimeoutPausedUrl(String url) {
        Set<String> timeoutPausedUrls = getTimeoutPausedUrls();
        boolean changed = false;
        for (Iterator<String> iterator = timeoutPausedUrls.iterator(); iterator.hasNext(); ) {
            if (DownloadManager.equalUrls(iterator.next(), url)) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            saveTimeoutPausedUrls(timeoutPausedUrls);
        }
    }

    /**
     * Removes the key entirely instead of saving an empty set; getTimeoutPausedUrls then falls
     * back to an empty set.
     */
    private void clearTimeoutPausedUrls() {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_KEY_TIMEOUT_PAUSED_URLS)
                .apply();
    }

    /**
     * Only paused rows go back to waiting; failed rows keep their status.
     */
    private int resumeAllTasks() {
        mDownloadManager.resumeAllTasks();
        clearTimeoutPausedUrls();

        ContentValues values = new ContentValues();
        values.put("status", STATUS_WAITING);

        return getContentResolver().update(
                mDownloadManager.getProviderAuthority(),
                values,
                "status = ? ",
                new String[]{STATUS_PAUSED});
    }

    /**
     * Null selection deletes every row the provider's task Uri exposes, completed ones included.
     */
    private int deleteAllTasks() {
        mDownloadManager.deleteAllTasks();
        clearTimeoutPausedUrls();

        return getContentResolver().delete(
                mDownloadManager.getProviderAuthority(),
                null,
                null
        );
    }

    private void registerMessageReceiver() {
        IntentFilter filter = new IntentFilter();
        // Progress updates are registered, but the receiver acts only on the completed and
        // exception actions.
        filter.addAction(INTENT_UPDATE_PROGRESS);
        filter.addAction(INTENT_COMPLETED);
        filter.addAction(INTENT_EXCEPTION);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * A finished or failed task can leave the queue empty, so each such broadcast clears that
     * URL's timeout mark and runs the idle check. The extra is read as DownloadData; when it is
     * absent, only the idle check runs.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(INTENT_COMPLETED) || action.equalsIgnoreCase(INTENT_EXCEPTION)) {
                    DownloadData downloadData = intent.getParcelableExtra(DOWNLOAD_DATA);
                    if (downloadData != null) {
                        removeTimeoutPausedUrl(downloadData.getUrl());
                    }
                    stopWhenIdle();
                }
            }
        }
    };

    /**
     * Returns false only when startForeground throws on Android 12 or later. The dataSync type
     * given there makes this service subject to the platform's dataSync time limit, which ends in
     * onTimeout. Below Android 12 the call is not guarded and always reports success.
     */
    private boolean doStartForeground() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTI_CHANNEL_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(
                        NOTIFY_ID,
                        builder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } catch (ServiceStartNotAllowedException | SecurityException e) {
                Log.e(TAG, "startForeground rejected", e);
                return false;
            }
        } else {
            startForeground(NOTIFY_ID, builder.build());
        }
        return true;
    }

    private void createNotificationChannelAfterOreo() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Low importance keeps the ongoing notification silent. Creating a channel that already
        // exists with this id does not add a second one, so calling this on every onCreate is
        // harmless.
        NotificationChannel channel = new NotificationChannel(
                NOTI_CHANNEL_ID,
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        notificationManager.createNotificationChannel(channel);
    }
}
