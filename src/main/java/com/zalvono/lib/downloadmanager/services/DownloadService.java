/*
 * Takes download commands as queued work intents, applies each to the DownloadManager singleton
 * and records the result in the download content provider. onHandleWork reads the "action" extra
 * case-insensitively and calls a private helper. Each helper first changes the manager's task
 * lists and then inserts, updates or deletes provider rows, returning the provider's result.
 * Intents with no extras, no action or an unknown action do nothing.
 */
package com.zalvono.lib.downloadmanager.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.zalvono.lib.downloadmanager.models.DownloadData;
import com.zalvono.lib.downloadmanager.models.WebDavDownloadData;
import com.zalvono.lib.downloadmanager.net.CookieManager;
import com.zalvono.lib.downloadmanager.providers.SynoDownloadContentProvider;

@Deprecated
public class DownloadService extends JobIntentService {

	public static final String TAG = DownloadService.class.getSimpleName();
	/**
	 * Passed to every enqueueWork call for this class; JobIntentService expects one fixed id per
	 * service class.
	 */
	public static final int JOB_ID = 56;

	/**
	 * Actions of the local broadcasts sent by the task listener in DownloadManager.
	 */
	public static final String INTENT_PRE_EXECUTE = "pre_execute";
	public static final String INTENT_UPDATE_PROGRESS = "update_progress";
	public static final String INTENT_COMPLETED = "completed";
	public static final String INTENT_EXCEPTION = "exception";

	public static final String ACTION = "action";
	public static final String ACTION_SET_COOKIE = "set_cookie";
	public static final String ACTION_SET_THREAD_POOL_SIZE = "thread_pool_size";
	public static final String ACTION_ADD_TASK = "add_task";
	public static final String ACTION_ADD_WEBDAV_TASK = "add_webdav_task";
	public static final String ACTION_PAUSE_TASK = "pause_task";
	public static final String ACTION_PAUSE_ALL_TASKS = "pause_all_tasks";
	public static final String ACTION_RESUME_TASK = "resume_task";
	public static final String ACTION_RESUME_ALL_TASKS = "resume_all_tasks";
	public static final String ACTION_DELETE_TASK = "delete_task";
	public static final String ACTION_DELETE_TASK_WITH_FOLDER = "delete_task_with_folder";
	public static final String ACTION_DELETE_ALL_TASKS = "delete_all_tasks";

	/**
	 * Values of the provider's status column, as written here and by DownloadManager.
	 */
	public static final String STATUS_DOWNLOADING = "downloading";
	public static final String STATUS_WAITING = "waiting";
	public static final String STATUS_PAUSED = "paused";
	public static final String STATUS_COMPLETED = "completed";
	public static final String STATUS_FAILED = "failed";

	/**
	 * Intent extra keys; DOWNLOAD_DATA, STATUS, DOWNLOAD_SIZE, TOTAL_SIZE and ERROR_CODE are also
	 * the extras of the broadcasts.
	 */
	public static final String HOST = "host";
	public static final String COOKIE = "cookie";
	public static final String THREAD_POOL_SIZE = "threadPoolSize";
	public static final String DOWNLOAD_DATA = "downloadData";
	public static final String DOWNLOAD_URL = "downloadUrl";
	public static final String FILE_NAME = "fileName";
	public static final String DOWNLOAD_PATH = "downloadPath";
	public static final String DOWNLOAD_SPEED = "download_speed";
	public static final String DOWNLOAD_SIZE = "download_size";
	public static final String TOTAL_SIZE = "totalSize";
	public static final String STATUS = "status";
	public static final String ERROR_CODE = "error_code";
	
	private DownloadManager mDownloadManager;

	public static void enqueueWork(Context context, Intent work) {
		// Queues the intent for onHandleWork, which processes queued items one after another on a
		// background thread.
		enqueueWork(context, DownloadService.class, JOB_ID, work);
	}
	@Override
	public void onCreate() {
		super.onCreate();

		// The first getInstance call in the process restores tasks from the provider before any
		// work is handled.
		mDownloadManager = DownloadManager.getInstance(this);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			String action = bundle.getString(ACTION);
			if(!TextUtils.isEmpty(action)){
				if(action.equalsIgnoreCase(ACTION_SET_COOKIE)){
					String host = bundle.getString(HOST);
					String cookie = bundle.getString(COOKIE);
					CookieManager.getInstance(this).setCookieString(host, cookie);
				}
				else if(action.equalsIgnoreCase(ACTION_SET_THREAD_POOL_SIZE)){
					// getInt gives 0 when the extra is absent.
					int size = bundle.getInt(THREAD_POOL_SIZE);
					mDownloadManager.setThreadPoolSize(size);
				}
				else if(action.equalsIgnoreCase(ACTION_ADD_TASK)){
					DownloadData downloadData = bundle.getParcelable(DOWNLOAD_DATA);
					addTask(downloadData);
				}
				else if(action.equalsIgnoreCase(ACTION_ADD_WEBDAV_TASK)){
					WebDavDownloadData downloadData = bundle.getParcelable(DOWNLOAD_DATA);
					addWebDavTask(downloadData);
				}
				else if(action.equalsIgnoreCase(ACTION_PAUSE_TASK)){
					String downloadUrl = bundle.getString(DOWNLOAD_URL);
					pauseTask(downloadUrl);
				}
				else if(action.equalsIgnoreCase(ACTION_RESUME_TASK)){
					String downloadUrl = bundle.getString(DOWNLOAD_URL);
					resumeTask(downloadUrl);
				}
				else if(action.equalsIgnoreCase(ACTION_DELETE_TASK)){
					String downloadUrl = bundle.getString(DOWNLOAD_URL);
					deleteTask(downloadUrl, false);
				}
				else if(action.equalsIgnoreCase(ACTION_DELETE_TASK_WITH_FOLDER)){
					String downloadUrl= bundle.getString(DOWNLOAD_URL);
					deleteTask(downloadUrl, true);
				}
				else if(action.equalsIgnoreCase(ACTION_PAUSE_ALL_TASKS)){
					pauseAllTasks();
				}
				else if(action.equalsIgnoreCase(ACTION_RESUME_ALL_TASKS)){
					resumeAllTasks();
				}
				else if(action.equalsIgnoreCase(ACTION_DELETE_ALL_TASKS)){
					deleteAllTasks();
				}
			}
		}
	}

	private Uri addTask(DownloadData downloadData) {
		// Starts the task in the manager, then inserts a waiting row with the columns
		// checkUncompleteTasks reads to rebuild it; returns the Uri of the new row.
		mDownloadManager.addTask(downloadData);
        
        ContentValues values = new ContentValues();
		values.put("filename", downloadData.getFileName());
		values.put("url", downloadData.getUrl());
		values.put("total_size", downloadData.getTotalSize());
		values.put("download_path", downloadData.getDownloadPath());
		values.put("status", STATUS_WAITING);
        values.put("userInputAddress", downloadData.getUserInputAddress());
        values.put("quickconnectID", downloadData.getQuickConnectID());
        return getContentResolver().insert(mDownloadManager.getProviderAuthority(), values);
    }
    
    private Uri addWebDavTask(WebDavDownloadData downloadData) {
        mDownloadManager.addTask(downloadData);
        
        ContentValues values = new ContentValues();
		values.put("filename", downloadData.getFileName());
        values.put("url", downloadData.getUrl());
        values.put("total_size", downloadData.getTotalSize());
        values.put("download_path", downloadData.getDownloadPath());
        // WebDAV rows also store the type and the ETag and auth headers, so a restore rebuilds a
        // WebDavDownloadData.
        values.put("download_type", SynoDownloadContentProvider.ENUM_DOWNLOAD_TYPE.WEBDAV.name());
        values.put("headerETag", downloadData.getHeaderETag());
        values.put("headerAuth", downloadData.getHeaderAuth());
        values.put("status", STATUS_WAITING);
        
        return getContentResolver().insert(mDownloadManager.getProviderAuthority(), values);
	}

	private int pauseTask(String url) {
		mDownloadManager.pauseTask(url);
        ContentValues values = new ContentValues();
		values.put("status", STATUS_PAUSED);
		// The row is matched on the exact url, quoted by sqlEscapeString; returns the number of
		// rows updated.
		return getContentResolver().update(mDownloadManager.getProviderAuthority(), values, "url=" + DatabaseUtils.sqlEscapeString(url), null);
	}

	private int resumeTask(String url) {
		mDownloadManager.resumeTask(url);
        ContentValues values = new ContentValues();
		// Back to waiting; onPreExecute marks the row downloading once the resumed task starts.
		values.put("status", STATUS_WAITING);
		return getContentResolver().update(mDownloadManager.getProviderAuthority(), values, "url=" + DatabaseUtils.sqlEscapeString(url), null);
	}

	private int deleteTask(String url, boolean isDeleteFolder) {
		mDownloadManager.deleteTask(url, isDeleteFolder);
		// Returns the number of rows deleted.
		return getContentResolver().delete(mDownloadManager.getProviderAuthority(), "url=" + DatabaseUtils.sqlEscapeString(url), null);
	}

	private int pauseAllTasks() {
		mDownloadManager.pauseAllTasks();
		ContentValues values = new ContentValues();
		values.put("status", STATUS_PAUSED);
		// Every row that is not completed or failed is set to paused.
		return getContentResolver().update(mDownloadManager.getProviderAuthority(), values, "status NOT IN (?, ?)", new String[]{STATUS_COMPLETED, STATUS_FAILED});
	}

	private int resumeAllTasks() {
		mDownloadManager.resumeAllTasks();
		ContentValues values = new ContentValues();
		values.put("status", STATUS_WAITING);
		// Only rows marked paused become waiting. Rows marked failed keep that status until their
		// restarted task runs and onPreExecute marks them downloading.
		return getContentResolver().update(mDownloadManager.getProviderAuthority(), values, "status = ? ", new String[]{"paused"});
	}

	private int deleteAllTasks() {
		mDownloadManager.deleteAllTasks();
		// A null selection deletes every row, including those of completed downloads.
		return getContentResolver().delete(mDownloadManager.getProviderAuthority(), null, null);
	}
	
}
