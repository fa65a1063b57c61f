/*
 * Keeps the process-wide downloads in two lists, one for tasks handed to a shared single-thread
 * executor and one for paused tasks, and mirrors their state into a content provider. On first
 * use, getInstance rebuilds both lists from provider rows, so downloads outlive the process.
 * Pause, resume and delete find tasks by url, comparing only the part before "_sid". Each task
 * gets a listener from newDownloadTask that sends local broadcasts, writes the row's status and
 * moves failed tasks into the paused list. A task is never resumed in place: pausing aborts it and
 * stores a fresh task built from the same data.
 */
package com.zalvono.lib.downloadmanager.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.lib.downloadmanager.errors.DownloadExceptionMap;
import com.zalvono.lib.downloadmanager.models.DownloadData;
import com.zalvono.lib.downloadmanager.models.WebDavDownloadData;
import com.zalvono.lib.downloadmanager.providers.SynoDownloadContentProvider;
import com.zalvono.lib.downloadmanager.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

	public static final String TAG = DownloadManager.class.getSimpleName();
	public static final int DEFAULT_THREAD_POOL_SIZE = 3;

	private static volatile DownloadManager sInstance;
    /**
     * One core thread and an unbounded queue, so submitted tasks execute one at a time in the
     * order they were submitted.
     */
    private static final Executor DOWNLOAD_EXECUTOR = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	private Context mContext;
	/**
	 * Tasks submitted to the executor, whether still queued or running; finished tasks leave it
	 * through onComplete or completeTask.
	 */
	private List<DownloadTask> mDownloadTasks;
	/**
	 * Tasks waiting to be resumed; every entry is a fresh task from newDownloadTask that has never
	 * been submitted, so resume can hand it straight to the executor.
	 */
	private List<DownloadTask> mPausingTasks;
	private int mThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;
	private boolean isRunning = false;

	private DownloadManager(Context context) {
		// Keeps only the application context, so the singleton does not hold on to the component
		// that first asked for it.
		this.mContext = context.getApplicationContext();
		this.mDownloadTasks = new ArrayList<DownloadTask>();
		this.mPausingTasks = new ArrayList<DownloadTask>();
	}

    /**
     * Returns the provider Uri declared in the "DownloadContnetProviderAuth" meta-data,
     * or the default download Uri when none is declared.
     */
    public Uri getProviderAuthority() {
        try {
            Bundle metaData = mContext
                    .getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            String authority = metaData != null ? metaData.getString("DownloadContnetProviderAuth") : null;
            if (authority != null) {
                Uri authorityUri = Uri.parse("content://"+ authority);
                return authorityUri;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return SynoDownloadContentProvider.DOWNLOAD_URI;
    }

	/**
	 * Double-checked locking on the volatile sInstance; startManage runs before the instance is
	 * published, so only the first caller triggers the provider restore, and other threads wait on
	 * the lock until the lists are rebuilt.
	 */
	public static DownloadManager getInstance(Context context){
		if(sInstance == null){
			synchronized (DownloadManager.class) {
				if(sInstance == null){
					DownloadManager instance = new DownloadManager(context);
					instance.startManage();
					sInstance = instance;
				}
			}
		}
		return sInstance;
	}

    @Deprecated
	public void setThreadPoolSize(int size){
        mThreadPoolSize = size;
	}

	/**
	 * Marks the manager running and rebuilds the task lists from the provider; getInstance calls
	 * it once when the instance is created.
	 */
	public void startManage(){
		isRunning = true;
		checkUncompleteTasks();
	}

	/**
	 * Moves every active task into the paused list; provider rows keep whatever status they had.
	 */
	public void close(){
		isRunning = false;
		pauseAllTasks();
	}

    public boolean isRunnnig(){
		return isRunning;
	}

    /**
     * Counts tasks in the active list that are submitted but do not report isDownloading.
     */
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
        // E.g. 5 active tasks with 3 not yet downloading gives 2.
        return mDownloadTasks.size() - getQueueTaskCount();
    }

	public int getPausingTaskCount() {
		return mPausingTasks.size();
	}

	public int getTotalTaskCount(){
		// The first two terms add up to mDownloadTasks.size(), so e.g. 5 active and 2 paused tasks
		// give 7.
		return getQueueTaskCount() + getDownloadingTaskCount() + getPausingTaskCount();
	}

    /**
     * Rows marked downloading or waiting were active when the process stopped, so they are
     * restarted. Rows marked paused or failed go into the paused list without running. The
     * download_type column decides between WebDavDownloadData, which also restores the ETag and
     * auth headers, and plain DownloadData.
     */
    public void checkUncompleteTasks() {
        // Restart unfinish tasks
        Cursor cursor1 = mContext.getContentResolver().query(getProviderAuthority(), null, "status = ? or status = ? ", new String[] {"downloading", "waiting"}, null);
        if (cursor1 != null) {
            while (cursor1.moveToNext()) {
                String fileName = cursor1.getString(cursor1.getColumnIndex("filename"));
                String downloadUrl = cursor1.getString(cursor1.getColumnIndex("url"));
                long totalSize = cursor1.getLong(cursor1.getColumnIndex("total_size"));
                String downloadPath = cursor1.getString(cursor1.getColumnIndex("download_path"));
                String downloadType = cursor1.getString(cursor1.getColumnIndex("download_type"));
                String userInputAddress = cursor1.getString(cursor1.getColumnIndex("userInputAddress"));
                String quickConnectID = cursor1.getString(cursor1.getColumnIndex("quickconnectID"));

                if (downloadType.equals(SynoDownloadContentProvider.ENUM_DOWNLOAD_TYPE.WEBDAV.name())) {
                    WebDavDownloadData downloadData = new WebDavDownloadData(fileName, downloadUrl, downloadPath, totalSize, userInputAddress, quickConnectID);
                    String eTag = cursor1.getString(cursor1.getColumnIndex("headerETag"));
                    String auth = cursor1.getString(cursor1.getColumnIndex("headerAuth"));
                    downloadData.setHeaderETag(eTag);
                    downloadData.setHeaderAuth(auth);
                    addTask(downloadData);
                } else {
                    DownloadData downloadData = new DownloadData(fileName, downloadUrl, downloadPath, totalSize, userInputAddress, quickConnectID);
                    addTask(downloadData);
                }

                // Update status
                ContentValues values = new ContentValues();
                // The row goes back to waiting because the new task has not started yet;
                // onPreExecute sets downloading once it does.
                values.put("status", "waiting");
                mContext.getContentResolver().update(getProviderAuthority(), values, "url = ? ", new String[] {downloadUrl});
            }
            cursor1.close();
        }

        // Restore paused and failed tasks into the pausing list
        Cursor cursor2 = mContext.getContentResolver().query(getProviderAuthority(), null, "status = ? or status = ? ", new String[] {"paused", "failed"}, null);
        if (cursor2 != null) {
            while (cursor2.moveToNext()) {
                String fileName = cursor2.getString(cursor2.getColumnIndex("filename"));
                String downloadUrl = cursor2.getString(cursor2.getColumnIndex("url"));
                long totalSize = cursor2.getLong(cursor2.getColumnIndex("total_size"));
                String downloadPath = cursor2.getString(cursor2.getColumnIndex("download_path"));
                String downloadType = cursor2.getString(cursor2.getColumnIndex("download_type"));
                String userInputAddress = cursor2.getString(cursor2.getColumnIndex("userInputAddress"));
                String quickConnectID = cursor2.getString(cursor2.getColumnIndex("quickconnectID"));

                if (downloadType.equals(SynoDownloadContentProvider.ENUM_DOWNLOAD_TYPE.WEBDAV.name())) {
                    WebDavDownloadData downloadData = new WebDavDownloadData(fileName, downloadUrl, downloadPath, totalSize, userInputAddress, quickConnectID);
                    String eTag = cursor2.getString(cursor2.getColumnIndex("headerETag"));
                    String auth = cursor2.getString(cursor2.getColumnIndex("headerAuth"));
                    downloadData.setHeaderETag(eTag);
                    downloadData.setHeaderAuth(auth);
                    // pauseTask(DownloadTask) aborts this never-submitted task, finds nothing to
                    // remove from the active list and stores another fresh task for the same data
                    // in the paused list.
                    pauseTask(newDownloadTask(downloadData));
                } else {
                    DownloadData downloadData = new DownloadData(fileName, downloadUrl, downloadPath, totalSize, userInputAddress, quickConnectID);
                    pauseTask(newDownloadTask(downloadData));
                }
            }
            cursor2.close();
        }
    }

	/**
	 * Add a download task
	 */
	public void addTask(DownloadData downloadData) {
        // Listed before it is executed, so pause and delete can find it by url right away.
        final DownloadTask downloadTask = newDownloadTask(downloadData);
		mDownloadTasks.add(downloadTask);
        downloadTask.executeOnExecutor(DOWNLOAD_EXECUTOR);
	}

	/**
	 * Pause the downloading tasks whose url matches the given one.
	 */
	public synchronized void pauseTask(String downloadUrl){
		// Every matching task is paused, not only the first; removing through the iterator keeps
		// the loop valid while the list shrinks.
		Iterator<DownloadTask> itr = mDownloadTasks.iterator();
		while(itr.hasNext()){
			DownloadTask downloadTask = itr.next();
			DownloadData downloadData = downloadTask.getDownloadData();
			String url1 = downloadData.getUrl();
			String url2 = downloadUrl;
			if(equalUrls(url1, url2)){
				downloadTask.abort();
				DownloadData downloadData2 = downloadTask.getDownloadData();
				// The aborted task is dropped and a new one built from its data is kept; that new
				// task is the one resumeTask later submits.
				mPausingTasks.add(newDownloadTask(downloadData2));
				itr.remove();
			}
		}
	}

    public synchronized void pauseTask(DownloadTask task){
        if (task != null) {
            task.abort();
            DownloadData downloadData = task.getDownloadData();
            // remove does nothing when the task is not in the active list, as for tasks restored
            // from paused or failed rows.
            mDownloadTasks.remove(task);
            mPausingTasks.add(newDownloadTask(downloadData));
        }
    }

	public synchronized void pauseAllTasks(){
		Iterator<DownloadTask> itr = mDownloadTasks.iterator();
		while(itr.hasNext()){
			DownloadTask downloadTask = itr.next();
			downloadTask.abort();
			DownloadData downloadData = downloadTask.getDownloadData();
			mPausingTasks.add(newDownloadTask(downloadData));
		}
		// Emptied once after the loop instead of removing each element inside it.
		mDownloadTasks.clear();
	}

	public synchronized void resumeTask(String downloadUrl){
		for(int i = 0; i < mPausingTasks.size(); i++){
			DownloadTask downloadTask = mPausingTasks.get(i);
			String url = downloadUrl;
			String url2 = downloadTask.getDownloadData().getUrl();
			if(equalUrls(url2, url)) {
				mDownloadTasks.add(downloadTask);
                downloadTask.executeOnExecutor(DOWNLOAD_EXECUTOR);
				mPausingTasks.remove(downloadTask);
				// Steps back after a removal so the element that slid into index i is checked too;
				// e.g. paused [A, B], both matching: A is removed at i=0, i becomes -1 and then 0,
				// and B is checked.
				i--;
			}
		}
	}

    public synchronized void resumeTask(DownloadTask task){
        if (task != null) {
            mPausingTasks.remove(task);
            mDownloadTasks.add(task);
            task.executeOnExecutor(DOWNLOAD_EXECUTOR);
        }
    }

	public synchronized void resumeAllTasks(){
		for(DownloadTask downloadTask : mPausingTasks){
			mDownloadTasks.add(downloadTask);
            downloadTask.executeOnExecutor(DOWNLOAD_EXECUTOR);
		}
		// Cleared only after the loop, because removing during the for-each would break the
		// iteration.
		mPausingTasks.clear();
	}

	/**
	 * Only the first matching active task is handled: its file, or its whole download folder when
	 * isDeleteFolder is true, is deleted, the task is aborted and the method returns. With no
	 * active match, every matching paused task is dropped from the list and no file is deleted for
	 * it.
	 */
	public synchronized void deleteTask(String downloadUrl, boolean isDeleteFolder){
		Iterator<DownloadTask> itr = mDownloadTasks.iterator();
		while(itr.hasNext()){
			DownloadTask downloadTask = itr.next();
			DownloadData downloadData = downloadTask.getDownloadData();
			String url1 = downloadData.getUrl();
			String url2 = downloadUrl;
			if(equalUrls(url1, url2)){
				if(isDeleteFolder){
					StorageUtils.delete(downloadData.getDownloadPath());
				}else{
					StorageUtils.delete(downloadData.getDownloadPath(), downloadData.getFileName());
				}
				downloadTask.abort();
				itr.remove();
				return;
			}
		}

		Iterator<DownloadTask> itr2 = mPausingTasks.iterator();
		while(itr2.hasNext()){
			DownloadTask downloadTask = itr2.next();
			String url1 = downloadTask.getDownloadData().getUrl();
			String url2 = downloadUrl;
			if(equalUrls(url1, url2)){
				itr2.remove();
			}
		}

	}

	public synchronized void deleteAllTasks(){
		Iterator<DownloadTask> itr = mDownloadTasks.iterator();
		while(itr.hasNext()){
			DownloadTask downloadTask = itr.next();
			DownloadData downloadData = downloadTask.getDownloadData();
			// Only each task's file is deleted, never its folder; paused tasks are dropped from
			// the list without touching their files.
			StorageUtils.delete(downloadData.getDownloadPath(), downloadData.getFileName());
			downloadTask.abort();
			itr.remove();
		}
		mPausingTasks.clear();
	}

	/**
	 * Remove the complete download task from the list.
	 */
	public synchronized void completeTask(DownloadTask task){
		if(mDownloadTasks.contains(task)){
			mDownloadTasks.remove(task);
		}
	}

	// Urls are compared without their "_sid" session part
	private boolean equalUrls(String url1, String url2){
		String dsid1 = url1.split("_sid")[0];
		String dsid2 = url2.split("_sid")[0];
		return dsid1.equalsIgnoreCase(dsid2) ? true : false;
	}

	private DownloadTask newDownloadTask(DownloadData downloadData){
		// Each task gets its own listener. Its broadcast actions and extra keys match
		// DownloadService's INTENT_ and key constants, and provider rows are updated by exact url.
		return new DownloadTask(mContext, downloadData, new DownloadTaskListener() {

			@Override
			public void onPreExecute(DownloadData downloadData) {
				Intent intent = new Intent("pre_execute");
				intent.putExtra("downloadData", downloadData);
				intent.putExtra("status", "downloading");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

				ContentValues values = new ContentValues();
				values.put("status", "downloading");
				mContext.getContentResolver().update(getProviderAuthority(), values, "url = ?", new String[]{downloadData.getUrl()});
			}

			@Override
			public void onUpdateProgress(DownloadData downloadData, long downloadSize, long totalSize) {
				Intent intent = new Intent("update_progress");
				intent.putExtra("downloadData", downloadData);
				intent.putExtra("status", "downloading");
				intent.putExtra("download_size", downloadSize);
				intent.putExtra("totalSize", totalSize);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}

			@Override
			public void onFinal() {
			}

			@Override
			public void onComplete(DownloadData downloadData, DownloadTask task) {
				// The size measured by the task replaces the stored one, both in the broadcast and
				// in the provider row.
				long actualTotalSize = task.getTotalSize();
				downloadData.setTotalSize(actualTotalSize);

                mDownloadTasks.remove(task);

                Intent intent = new Intent("completed");
                intent.putExtra("downloadData", downloadData);
                intent.putExtra("status", "completed");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                ContentValues values = new ContentValues();
				values.put("status", "completed");
				values.put("total_size", actualTotalSize);
				mContext.getContentResolver().update(getProviderAuthority(), values, "url = ?", new String[]{downloadData.getUrl()});
			}

			@Override
			public void onException(DownloadData downloadData, DownloadTask task, Exception e) {
				Log.e(TAG, "exception: ", e);
				// Moves the task into the paused list as a fresh task, so a failed download can be
				// resumed by url. The row is then marked failed with the mapped error code, and
				// checkUncompleteTasks reads such rows back into the paused list.
				pauseTask(task);

				int errorCode = DownloadExceptionMap.getErrInfo(e);

                Intent intent = new Intent("exception");
                intent.putExtra("downloadData", downloadData);
                intent.putExtra("status", "failed");
                intent.putExtra("error_code", errorCode);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                ContentValues values = new ContentValues();
				values.put("status", "failed");
				values.put("error_code", errorCode);
				mContext.getContentResolver().update(getProviderAuthority(), values, "url = ?", new String[]{downloadData.getUrl()});
			}
		});
	}

}
