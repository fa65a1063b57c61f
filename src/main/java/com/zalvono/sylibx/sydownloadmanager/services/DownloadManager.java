/*
 * Keeps one app-wide download queue: an active list of tasks that run one at a time on a
 * single-thread executor, and a pausing list that holds fresh, unstarted tasks for paused or
 * failed downloads. Callers add, pause, resume and delete downloads by URL, and URLs are matched
 * with their "_sid" suffix ignored. Each task's listener sends local broadcasts and writes the
 * status of its row to a content provider. Starting the manager reads those rows back, so
 * unfinished downloads are queued again and paused or failed ones are restored. Both task lists
 * are only changed inside synchronized methods, apart from the completion callback.
 */
package com.zalvono.sylibx.sydownloadmanager.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.sylibx.sydownloadmanager.errors.DownloadExceptionMap;
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;
import com.zalvono.sylibx.sydownloadmanager.models.WebDavDownloadData;
import com.zalvono.sylibx.sydownloadmanager.providers.SynoDownloadContentProvider;
import com.zalvono.sylibx.sydownloadmanager.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DownloadManager {
    public static final String TAG = DownloadManager.class.getSimpleName();

    public static final int DEFAULT_THREAD_POOL_SIZE = 3;
    // only run one download task at the same time
    private static final Executor DOWNLOAD_EXECUTOR = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    // True between startManage and close; the getAndSet calls on it make restoring and pausing
    // happen only once per change of state.
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    // Volatile so the unlocked null check in the getters sees a fully built instance.
    private static volatile DownloadManager sInstance;

    // The application context is kept rather than the caller's, so a short-lived caller such as an
    // activity is not held by this long-lived singleton.
    private Context mContext;

    private int mThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;

    // Active tasks, both those running and those still waiting on the executor.
    private List<DownloadTask> mDownloadTasks;
    // Tasks that were built but never executed; resuming moves them into the active list and runs
    // them.
    private List<DownloadTask> mPausingTasks;

    private DownloadManager(Context context) {
        this.mContext = context.getApplicationContext();
        this.mDownloadTasks = new ArrayList<>();
        this.mPausingTasks = new ArrayList<>();
    }

    public Uri getProviderAuthority() {
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String value = bundle != null ? bundle.getString("DownloadContnetProviderAuth") : null;
            if (value == null) {
                return SynoDownloadContentProvider.DOWNLOAD_URI;
            }

            return Uri.parse("content://" + value);
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the default provider uri
        }

        return SynoDownloadContentProvider.DOWNLOAD_URI;
    }

    /**
     * Starts managing automatically on first creation
     */
    @Deprecated
    public static DownloadManager getInstance(Context context) {
        // Double-checked locking: startManage runs before the instance is published, so the
        // unlocked fast path never returns an instance that has not been started. An instance
        // created earlier by getInstanceWithoutInit is returned as it is, without being started.
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    DownloadManager manager = new DownloadManager(context);
                    manager.startManage();
                    sInstance = manager;
                }
            }
        }

        return sInstance;
    }

    // Creates the singleton without restoring tasks; the caller must call startManage itself to
    // requeue stored downloads.
    public static DownloadManager getInstanceWithoutInit(Context context) {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (DownloadManager.class) {
            if (sInstance == null) {
                sInstance = new DownloadManager(context);
            }
        }
        return sInstance;
    }

    @Deprecated
    public void setThreadPoolSize(int size) {
        this.mThreadPoolSize = size;
    }

    public void startManage() {
        // Only the change from stopped to running restores tasks, so repeated calls do not queue
        // duplicates.
        if (!mIsRunning.getAndSet(true)) {
            checkUncompleteTasks();
        }
    }

    public void close() {
        // Only the change from running to stopped pauses tasks; closing twice does nothing the
        // second time.
        if (mIsRunning.getAndSet(false)) {
            pauseAllTasks();
        }
    }

    public boolean isRunning() {
        return mIsRunning.get();
    }

    // Counts active tasks that are not downloading yet, i.e. still waiting behind the single
    // executor thread.
    public int getQueueTaskCount() {
        int count = 0;
        for (DownloadTask task : mDownloadTasks) {
            if (!task.isDownloading()) {
                count++;
            }
        }
        return count;
    }

    public int getDownloadingTaskCount() {
        // The rest of the active list; with one executor thread this is normally 0 or 1.
        return mDownloadTasks.size() - getQueueTaskCount();
    }

    public int getPausingTaskCount() {
        return mPausingTasks.size();
    }

    public int getTotalTaskCount() {
        // The first two terms add up to the size of the active list, so this is the number of
        // active tasks plus the number of pausing tasks.
        return getQueueTaskCount() + getDownloadingTaskCount() + getPausingTaskCount();
    }

    /**
     * 1. Re-queue previous unfinished downloading/waiting tasks and mark them as waiting.
     * 2. Restore previous paused/failed tasks as paused tasks.
     */
    public void checkUncompleteTasks() {
        // check the tasks of status = downloading or waiting
        String[] relatedColumns = new String[]{
                "filename",
                "url",
                "total_size",
                "download_path",
                "download_type",
                "userInputAddress",
                "quickconnectID"
        };
        // First pass: rows left as downloading or waiting are queued to run again.
        Cursor cursor = mContext.getContentResolver().query(getProviderAuthority(), null,
                "status = ? or status = ? ",
                new String[]{"downloading", "waiting"},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[0]));
                String url = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[1]));
                long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(relatedColumns[2]));
                String downloadPath = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[3]));
                String downloadType = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[4]));
                String userInputAddress = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[5]));
                String quickConnectId = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[6]));
                // update status to waiting
                ContentValues values = new ContentValues();
                values.put("status", "waiting");
                // The row is matched by its exact URL, not by equalUrls, so a stored URL with a
                // different "_sid" suffix is not updated here.
                mContext.getContentResolver().update(getProviderAuthority(), values,
                        "url = ? ",
                        new String[]{url});
                // WebDAV rows also carry an ETag and an auth header, which are read from the same
                // cursor row.
                if (downloadType.equals(SynoDownloadContentProvider.ENUM_DOWNLOAD_TYPE.WEBDAV.name())) {
                    WebDavDownloadData webDavDownloadData = new WebDavDownloadData(fileName, url, downloadPath, totalSize, userInputAddress, quickConnectId);
                    String headerETag = cursor.getString(cursor.getColumnIndexOrThrow("headerETag"));
                    String headerAuth = cursor.getString(cursor.getColumnIndexOrThrow("headerAuth"));
                    webDavDownloadData.setHeaderETag(headerETag);
                    webDavDownloadData.setHeaderAuth(headerAuth);
                    // addTask starts the download on the single-thread executor right away. The
                    // row was already marked waiting before this.
                    addTask(webDavDownloadData);
                } else {
                    addTask(new DownloadData(fileName, url, downloadPath, totalSize, userInputAddress, quickConnectId));
                }
            }
            cursor.close();
        }
        // check the tasks of status = paused or failed
        relatedColumns = new String[]{
                "filename",
                "url",
                "total_size",
                "download_path",
                "download_type",
                "userInputAddress",
                "quickconnectID"
        };
        // Second pass: paused or failed rows become pausing tasks only and are not executed until
        // they are resumed.
        cursor = mContext.getContentResolver().query(getProviderAuthority(), null,
                "status = ? or status = ? ",
                new String[]{"paused", "failed"},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[0]));
                String url = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[1]));
                long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(relatedColumns[2]));
                String downloadPath = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[3]));
                String downloadType = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[4]));
                String userInputAddress = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[5]));
                String quickConnectId = cursor.getString(cursor.getColumnIndexOrThrow(relatedColumns[6]));
                if (downloadType.equals(SynoDownloadContentProvider.ENUM_DOWNLOAD_TYPE.WEBDAV.name())) {
                    WebDavDownloadData webDavDownloadData = new WebDavDownloadData(fileName, url, downloadPath, totalSize, userInputAddress, quickConnectId);
                    String headerETag = cursor.getString(cursor.getColumnIndexOrThrow("headerETag"));
                    String headerAuth = cursor.getString(cursor.getColumnIndexOrThrow("headerAuth"));
                    webDavDownloadData.setHeaderETag(headerETag);
                    webDavDownloadData.setHeaderAuth(headerAuth);
                    // pauseTask aborts a task that never started, finds nothing to remove from the
                    // active list, and stores another fresh task built from the same data.
                    pauseTask(newDownloadTask(webDavDownloadData));
                } else {
                    pauseTask(newDownloadTask(new DownloadData(fileName, url, downloadPath, totalSize, userInputAddress, quickConnectId)));
                }
            }
            cursor.close();
        }
    }

    /**
     * Will remove duplicated tasks
     *
     * @param downloadData DownloadData
     */
    public synchronized void addTask(DownloadData downloadData) {
        // Any active task for the same URL, whatever its "_sid" suffix, is aborted and dropped so
        // that only one download per file remains.
        for (Iterator<DownloadTask> iter = mDownloadTasks.iterator(); iter.hasNext(); ) {
            DownloadTask task = iter.next();
            if (equalUrls(task.getDownloadData().getUrl(), downloadData.getUrl())) {
                task.abort();
                iter.remove();
            }
        }

        // A paused entry for the URL is dropped as well; it was never started, so it is not
        // aborted.
        for (Iterator<DownloadTask> iter = mPausingTasks.iterator(); iter.hasNext(); ) {
            DownloadTask task = iter.next();
            if (equalUrls(task.getDownloadData().getUrl(), downloadData.getUrl())) {
                iter.remove();
            }
        }

        DownloadTask task = newDownloadTask(downloadData);
        mDownloadTasks.add(task);
        // The new task is queued behind any task already on the executor.
        task.executeOnExecutor(DOWNLOAD_EXECUTOR);
    }

    public synchronized void pauseTask(String url) {
        for (Iterator<DownloadTask> iter = mDownloadTasks.iterator(); iter.hasNext(); ) {
            DownloadTask task = iter.next();
            // Every matching active task is aborted and replaced in the pausing list by a fresh
            // task built from its data, so a later resume runs a task that has never been
            // executed.
            if (equalUrls(task.getDownloadData().getUrl(), url)) {
                // pause task
                task.abort();
                DownloadData downloadData = task.getDownloadData();
                mPausingTasks.add(newDownloadTask(downloadData));
                iter.remove();
            }
        }
    }

    public synchronized void pauseTask(DownloadTask task) {
        // The pausing list gets a fresh task even when the given task was not in the active list.
        if (task != null) {
            task.abort();
            DownloadData downloadData = task.getDownloadData();
            mDownloadTasks.remove(task);
            mPausingTasks.add(newDownloadTask(downloadData));
        }
    }

    public synchronized void pauseAllTasks() {
        for (DownloadTask task : mDownloadTasks) {
            task.abort();
            DownloadData downloadData = task.getDownloadData();
            mPausingTasks.add(newDownloadTask(downloadData));
        }
        // The list is cleared after the loop because removing items inside a for-each would throw
        // ConcurrentModificationException.
        mDownloadTasks.clear();
    }

    public synchronized void resumeTask(String url) {
        for (Iterator<DownloadTask> iter = mPausingTasks.iterator(); iter.hasNext(); ) {
            DownloadTask task = iter.next();
            // Moves each matching pausing task into the active list and submits it to the
            // executor.
            if (equalUrls(task.getDownloadData().getUrl(), url)) {
                // resume task
                mDownloadTasks.add(task);
                task.executeOnExecutor(DOWNLOAD_EXECUTOR);
                iter.remove();
            }
        }
    }

    public synchronized void resumeTask(DownloadTask task) {
        if (task != null) {
            // The task is added and executed even if it was not in the pausing list.
            mPausingTasks.remove(task);
            mDownloadTasks.add(task);
            task.executeOnExecutor(DOWNLOAD_EXECUTOR);
        }
    }

    public synchronized void resumeAllTasks() {
        for (DownloadTask task : mPausingTasks) {
            mDownloadTasks.add(task);
            task.executeOnExecutor(DOWNLOAD_EXECUTOR);
        }

        // Cleared after the loop for the same reason as in pauseAllTasks.
        mPausingTasks.clear();
    }

    /**
     * @param url             current downloading/pause/error file url
     * @param deleteWholeData deleteWholeData will delete current file/directory or neglect just file it self and keep the directory
     */
    public synchronized void deleteTask(String url, boolean deleteWholeData) {
        // A match in the active list deletes its data, aborts the task and returns at once, so the
        // pausing list is searched only when no active task matches.
        for (Iterator<DownloadTask> iter = mDownloadTasks.iterator(); iter.hasNext(); ) {
            DownloadTask task = iter.next();
            DownloadData downloadData = task.getDownloadData();
            if (equalUrls(downloadData.getUrl(), url)) {
                // True deletes the whole download path; false deletes only the file with the
                // task's name under that path.
                if (deleteWholeData) {
                    StorageUtils.delete(downloadData.getDownloadPath());
                } else {
                    StorageUtils.delete(downloadData.getDownloadPath(), downloadData.getFileName());
                }
                task.abort();
                iter.remove();
                return;
            }
        }

        // Pausing entries are only taken off the list; no stored data is deleted for them.
        for (Iterator<DownloadTask> iter = mPausingTasks.iterator(); iter.hasNext(); ) {
            DownloadTask task = iter.next();
            if (equalUrls(task.getDownloadData().getUrl(), url)) {
                iter.remove();
            }
        }
    }

    public synchronized void deleteAllTasks() {
        for (Iterator<DownloadTask> iter = mDownloadTasks.iterator(); iter.hasNext(); ) {
            DownloadTask task = iter.next();
            DownloadData downloadData = task.getDownloadData();
            // Only the single file of each active task is deleted, never its whole directory.
            StorageUtils.delete(downloadData.getDownloadPath(), downloadData.getFileName());
            task.abort();
            iter.remove();
        }

        // Pausing tasks are dropped without deleting any of their files.
        mPausingTasks.clear();
    }

    public synchronized void completeTask(DownloadTask task) {
        mDownloadTasks.remove(task);
    }

    static boolean equalUrls(String url1, String url2) {
        if (url1 == null || url2 == null) {
            return false;
        }
        url1 = url1.split("_sid")[0];
        url2 = url2.split("_sid")[0];
        return url1.equalsIgnoreCase(url2);
    }

    private DownloadTask newDownloadTask(DownloadData downloadData) {
        // Every task shares this listener shape: it reports each stage as a local broadcast with
        // the task's data and a status, and stores the new state in the provider row that has the
        // exact URL.
        return new DownloadTask(mContext, downloadData, new DownloadTaskListener() {
            @Override
            public void onPreExecute(DownloadData downloadData) {
                Intent intent = new Intent("pre_execute");
                intent.putExtra("downloadData", downloadData);
                intent.putExtra("status", "downloading");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                ContentValues values = new ContentValues();
                // The row is marked downloading only once the task actually starts; until then
                // checkUncompleteTasks and the caller keep it as waiting.
                values.put("status", "downloading");
                mContext.getContentResolver().update(getProviderAuthority(), values,
                        "url = ?",
                        new String[]{downloadData.getUrl()});
            }

            @Override
            public void onUpdateProgress(DownloadData downloadData, long downloadSize, long totalSize) {
                // Progress is only broadcast and never written to the provider, so a restored row
                // keeps its last stored status and size.
                Intent intent = new Intent("update_progress");
                intent.putExtra("downloadData", downloadData);
                intent.putExtra("status", "downloading");
                intent.putExtra("download_size", downloadSize);
                intent.putExtra("totalSize", totalSize);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            @Override
            public void onComplete(DownloadData downloadData, DownloadTask task) {
                // The size reported by the task replaces the expected size both in the data sent
                // with the broadcast and in the stored row.
                long totalSize = task.getTotalSize();
                downloadData.setTotalSize(totalSize);

                // The finished task leaves the active list before listeners are told, so the
                // counts read inside a receiver no longer include it.
                mDownloadTasks.remove(task);

                Intent intent = new Intent("completed");
                intent.putExtra("downloadData", downloadData);
                intent.putExtra("status", "completed");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                ContentValues values = new ContentValues();
                values.put("status", "completed");
                values.put("total_size", totalSize);
                mContext.getContentResolver().update(getProviderAuthority(), values,
                        "url = ?",
                        new String[]{downloadData.getUrl()});
            }

            @Override
            public void onException(DownloadData downloadData, DownloadTask task, Exception e) {
                Log.e(TAG, "exception: ", e);
                // The failed task is moved to the pausing list as a fresh task, so the user can
                // resume it later, as is done for rows restored with a failed status.
                pauseTask(task);

                // The exception is turned into an int error code, which is both broadcast and
                // stored in the row's error_code column.
                int errInfo = DownloadExceptionMap.getErrInfo(e);

                // deliver exception
                Intent intent = new Intent("exception");
                intent.putExtra("downloadData", downloadData);
                intent.putExtra("status", "failed");
                intent.putExtra("error_code", errInfo);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                ContentValues values = new ContentValues();
                values.put("status", "failed");
                // Together with the failed status, this lets checkUncompleteTasks restore the row
                // as a pausing task on the next start.
                values.put("error_code", errInfo);
                mContext.getContentResolver().update(getProviderAuthority(), values,
                        "url = ?",
                        new String[]{downloadData.getUrl()});
            }

            @Override
            public void onFinal() {
            }
        });
    }
}
