/*
 * Runs the background photo backup as a job-intent service. Each enqueued intent first records any
 * folder the user chose to add or ignore, then loads pending image and video tasks from the media
 * store into the task manager. If there is work and a usable network, it runs one upload loop. The
 * loop handles one task at a time: it skips deleted, empty, excluded-video or already-recorded (by
 * MD5) files, uploads the rest and maps the numeric result to a ServiceStatus. Status lives in one
 * static field that other classes read, and every change goes through updateStatus, which posts an
 * EventBus event and wakes the loop. When an upload reports a connection failure, the loop blocks
 * on a monitor while a Handler retries login with growing delays, and a successful login sets
 * STARTED to release it.
 */
package com.zalvono.DSfile.photobackup;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.SynoSafeJobIntentService;
import androidx.exifinterface.media.ExifInterface;

import com.zalvono.DSfile.LoginData;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.photobackup.PBUtils.MediaStoreSource;
import com.zalvono.DSfile.util.PermissionUtil;
import com.zalvono.DSfile.util.SynoLog;
import com.zalvono.DSfile.webapi.exceptions.WebApiLoginException;
import com.zalvono.lib.net.NetworkUtil;
import com.zalvono.lib.util.SynoURL;
import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateHostNotMatchException;
import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateUntrustedException;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylibx.synofile.SynoFile;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;

import org.greenrobot.eventbus.EventBus;

/**
 * Work arrives through enqueueWork and is handled one intent at a time in onHandleWork. onCreate
 * must run first, because it creates the per-source locks, the task manager and the notification
 * manager that every other path uses.
 */
public class PBService extends SynoSafeJobIntentService {

    /**
     * Job id passed with every enqueueWork call, so all backup work is queued under the same job.
     */
    private static final int JOB_ID = 10;
    public static String ACTION_ADD_SOURCE = "action_add_source";
    public static String ACTION_IGNORE_SOURCE = "action_ignore_source";
    public static String INTENT_KEY_FOLDER_PATH = "intent_key_folder_path";
    private static final String LOG_TAG = "PBService";
    /**
     * Class-wide monitor held for the whole of proceedUpload, so only one upload loop runs at a
     * time even if more than one service instance exists.
     */
    private static final Object lock = new Object();
    /**
     * Per-instance monitor: the upload loop waits on it while reconnecting, and both updateStatus
     * and the FINISH message notify it.
     */
    private final Object token = new Object();
    /**
     * Static, so isError, isUploading and getStatus reflect the last status set by any instance;
     * it starts as STOP until onCreate sets STARTED.
     */
    private static ServiceStatus status = ServiceStatus.STOP;
    private PBTaskManager taskMgr;
    /**
     * Task handled by the current loop pass; checkUploadResult records against it, and the loop
     * clears it after each pass.
     */
    private PBTask currentTask;
    private NotificationManager mNotiMgr;
    /**
     * Handler message codes: RECONNECT carries the delay in arg1 and the attempt count in arg2,
     * and FINISH signals a successful login.
     */
    private static final int RECONNECT = 0;
    private static final int FINISH = 1;
    /**
     * Delays in milliseconds: 6 s before the loop reads the queue, and a reconnect delay that
     * starts at 5 s and is capped at 2 min.
     */
    private static final int DELAY_LOAD_JOBS_DURATION = 1000 * 6;
    public static final int RETRY_DELAY_START = 1000 * 5;
    public static final int RETRY_DELAY_MAX = 1000 * 60 * 2;
    /**
     * Number of attempts made at one delay before that delay is doubled.
     */
    private static final int TEST_COUNT_MAX = 5;
    private Disposable loginDisposable;
    /**
     * Polling for a file that still reads as empty: up to 10 sleeps of 100 ms each.
     */
    private static final int WAIT_FILE_TIME = 100;
    private static final int WAIT_FILE_COUNT = 10;

    /**
     * One lock per media source, so a second loadJobs call for the same source skips instead of
     * scanning twice; the map is filled in onCreate.
     */
    private Map<PBUtils.MediaStoreSource, Lock> addJobLocks = new HashMap<>();

    /**
     * Created without a Looper argument, so it uses the looper of the thread that constructs the
     * service, which is the main thread where Android creates services. Reconnect and finish
     * handling run there while the upload loop waits on token in the worker thread.
     */
    private final Handler mHandler = new Handler() {
        @Override public void handleMessage(@NonNull Message message) {
            switch (message.what) {
                case RECONNECT:
                    // A RECONNECT that arrives after the status has moved elsewhere, for example
                    // after a stop, is dropped, which ends the retry chain.
                    if (status != ServiceStatus.RECONNECTING) {
                        return;
                    }
                    doReconnect(message.arg1, message.arg2);
                    break;
                case FINISH:
                    // Setting STARTED moves the status off RECONNECTING, so the loop waiting in
                    // proceedUpload resumes and tries again the task it was on.
                    updateStatus(ServiceStatus.STARTED);
                    synchronized (token) {
                        token.notify();
                    }
                    break;
            }
        }
    };

    /**
     * Convenience form with a plain intent that has no action; it triggers a scan and an upload.
     */
    public static void enqueueWork(Context context) {
        enqueueWork(context, new Intent(context, PBService.class));
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PBService.class, JOB_ID, work);
    }

    /**
     * Runs on the job's worker thread, so the blocking sleeps and waits in proceedUpload do not
     * block the main thread.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        SynoLog.i(LOG_TAG, "prepareBackup");
        prepareBackup(intent);
    }

    private void prepareBackup(@NonNull Intent intent) {
        // With backup turned off, the alarm is cancelled and nothing is scanned or uploaded.
        if (!PBConfig.getBackupActivatedPref()) {
            updateStatus(ServiceStatus.STOP);
            PBServiceAlarm.cancelServiceAlarm();
            stopSelf();
            return;
        }

        String action = intent.getAction();
        SynoLog.i(LOG_TAG, "prepareBackup() triggered by action:" + action);

        // If the intent action is ADD or IGNORE a new source we need to handle it.
        if (ACTION_ADD_SOURCE.equals(action) || ACTION_IGNORE_SOURCE.equals(action)) {
            // Cancel old notification, regardless of whether the action is ADD or IGNORE.
            mNotiMgr.cancel(0);
            // An intent without extras skips the folder bookkeeping but still goes on to scan and
            // upload.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Record the folder in the ALL_EXTERNAL_SOURCE set, whether it was added or ignored.
                String addFolderPath = extras.getString(INTENT_KEY_FOLDER_PATH);
                boolean isAddNewSource = ACTION_ADD_SOURCE.equals(action);
                Set<String> allExternalSources = PBConfig.getAllExternalSourceSet();
                allExternalSources.add(addFolderPath);
                PBConfig.setAllExternalSourceSet(allExternalSources);
                if (isAddNewSource) {
                    // If this is an "add new source" action, we need to add it to our source list
                    // for backup.
                    Set<String> backupSources = PBConfig.getBackupFolderSetExternal();
                    backupSources.add(addFolderPath);
                    PBConfig.setBackupFolderSetExternal(backupSources);

                    // Also add it to the custom source set.
                    Set<String> selectedSources = PBConfig.getBackupCustomFolderSetExternal();
                    selectedSources.add(addFolderPath);
                    PBConfig.setBackupCustomFolderSetExternal(selectedSources);
                }
            }
        }

        // Scanning happens on every intent, so a folder just added by ADD is turned into tasks
        // before the queue size is checked.
        loadAllJobs();

        PBServiceAlarm.resetServiceAlarm();
        // Conditions are evaluated left to right. isNetworkCanUpload also sets NO_NETWORK or
        // NO_WIFI and stops the service when it returns false. An instance that finds a loop
        // already UPLOADING only merges its scanned tasks into the task manager and stops.
        if (taskMgr.getQueueSize() > 0 && isNetworkCanUpload() && !PBService.isUploading() && !PBService.isError()) {
            SynoLog.d(LOG_TAG, "Works to do:" + taskMgr.getQueueSize());
            updateStatus(ServiceStatus.STARTED);
            proceedUpload();
        } else {
            SynoLog.d(LOG_TAG, "Stop service since " + (taskMgr.getQueueSize() <= 0 ? "no work to do" :
                    !isNetworkCanUpload() ? "network issue" : PBService.isUploading() ? "uploading" :
                            PBService.isError() ? "error status: " + status.name() : ""));
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SynoLog.i(LOG_TAG, "onCreate");
        // Both locks must exist before loadJobs runs, because it calls get(source) on this map and
        // uses the result directly.
        addJobLocks.put(MediaStoreSource.EXTERNAL_IMAGE, new ReentrantLock());
        addJobLocks.put(MediaStoreSource.EXTERNAL_VIDEO, new ReentrantLock());

        // This task manager is the queue that loadJobs fills and proceedUpload drains.
        taskMgr = PBTaskManager.getInstance(this);
        updateStatus(ServiceStatus.STARTED);
        mNotiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Disposing stops a login still running in the background from delivering its result to
        // the handler after the service is gone.
        if (loginDisposable != null && !loginDisposable.isDisposed()) {
            loginDisposable.dispose();
            loginDisposable = null;
        }

        SynoLog.i(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Returns true if the last error is recoverable error or irrecoverable error.
     *
     * @return true if is error
     */
    public static boolean isError() {
        // Covers both the recoverable and irrecoverable ServiceStatus groups; STOP, NO_WIFI,
        // NO_NETWORK and the good states are not errors.
        return status.isError();
    }

    public static boolean isUploading() {
        return status == ServiceStatus.UPLOADING;
    }

    private void mergeJob(List<PBTask> taskList) {
        taskMgr.mergeJob(taskList);
    }

    /**
     * This is the only place status is assigned. It also posts a status event for listeners and
     * wakes a loop waiting on token, which then re-checks its condition.
     */
    private void updateStatus(ServiceStatus s) {
        SynoLog.e(LOG_TAG, "updateStatus : " + s.name());
        status = s;
        EventBus.getDefault().post(PBServiceEvent.upadateStatus());
        synchronized (token) {
            token.notify();
        }
    }

    /**
     * Check current network status.
     *
     * @return true if network status can do upload.
     */
    private boolean isNetworkCanUpload() {
        boolean isNetworkConnected = NetworkUtil.isNetworkConnected(this);
        boolean wifiOnly = PBConfig.getUploadWifiPref();
        boolean isWifiConnected = NetworkUtil.isWifiConnected(this);

        // Besides answering, this sets NO_NETWORK or NO_WIFI and stops the service, so a false
        // result has already ended backup. Example: with wifiOnly set and only mobile data, it
        // sets NO_WIFI and returns false; without wifiOnly, the same network returns true.
        if (!isNetworkConnected) {
            stopPhotoBackup(ServiceStatus.NO_NETWORK);
        } else if (wifiOnly && !isWifiConnected) {
            stopPhotoBackup(ServiceStatus.NO_WIFI);
        }

        return wifiOnly ? isWifiConnected : isNetworkConnected;
    }

    private void startReconnect() {
        SynoLog.d(LOG_TAG, "startReconnect");
        updateStatus(ServiceStatus.RECONNECTING);

        // The obtained message is not queued yet, so removeMessages clears only earlier pending
        // RECONNECTs. The first attempt, with a 5 s base delay and attempt count 1, is sent at
        // once.
        Message msg = mHandler.obtainMessage(RECONNECT);
        mHandler.removeMessages(RECONNECT);
        msg.arg1 = RETRY_DELAY_START;
        msg.arg2 = 1;
        mHandler.sendMessage(msg);
    }

    protected void loadJobs(PBUtils.MediaStoreSource source) {
        // tryLock does not wait: if this source is already being scanned, the call returns without
        // loading anything.
        if (addJobLocks.get(source).tryLock()) {
            try {
                SynoLog.d(LOG_TAG, "loadJobs, uri = " + source.getUri());
                // updateUploadSourceList returns the external folders found for this source; here
                // they are used only by the prompt below.
                Set<String> externalFolders = PBConfig.updateUploadSourceList(source);

                // Tasks are built only for folders in the backup set and are merged into the queue
                // through mergeJob.
                for (String folder : PBConfig.getBackupFolderSetExternal()) {
                    mergeJob(taskMgr.getUploadJobListForFolder(folder, this, source));
                }

                // Source mode 3 is the only mode that prompts. Each non-DCIM folder with at least
                // one pending file gets a notification, and all of them share notification id 0,
                // so the last one shown replaces the earlier ones.
                if (PBConfig.getBackupSourceMode() == 3) {
                    // ask the user about non-DCIM sources that have files to upload
                    for (String path : externalFolders) {
                        if (!PBUtils.isDCIMPath(path)) {
                            List<PBTask> uploadJobListForFolder = taskMgr.getUploadJobListForFolder(path, this, source);
                            if (uploadJobListForFolder.size() > 0) {
                                askToAddNewSource(path);
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                // Losing media store access ends backup with a storage-permission error; the
                // finally block still releases the lock.
                stopPhotoBackup(ServiceStatus.ERROR_NO_STORAGE_PERMISSION);
            } finally {
                addJobLocks.get(source).unlock();
            }
        }
    }

    private void doReconnect(final int intervalTime, final int retryTimes) {
        // Runs on the handler's thread. A turned-off backup or missing login data ends the retry
        // chain with STOP.
        boolean isActive = PBConfig.getBackupActivatedPref();
        LoginData loginData = PBConfig.getLoginData();

        if (!isActive || loginData == null) {
            updateStatus(ServiceStatus.STOP);
            return;
        }

        String address = loginData.getUserInputAddress();
        boolean isHttps = loginData.isHttps();

        // Only one trailing slash is removed; for example, "x/" becomes "x".
        if (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }

        // 5000 and 5001 are passed as the default ports; doLoginAction treats these two ports as
        // the ones it may switch away from.
        SynoURL url = SynoURL.composeValidURL(address, isHttps, 5000, 5001);

        if (url == null) {
            updateStatus(ServiceStatus.ERROR_CONN_FAILED);
            stopSelf();
            return;
        }

        // The composed URL is stored in loginData and becomes the login URL below; the other login
        // fields come from the backup settings.
        loginData.setUrl(url.getURL());

        doLoginAction(loginData, intervalTime, retryTimes);
    }

    private void doLoginAction(@NonNull LoginData loginData, final int intervalTime, final int retryTimes) {
        // Login runs on an io thread and its result is observed on the main thread, so the
        // handlers below can post to mHandler and change status there. The disposable is replaced
        // on each call, including the retry on the alternate port, so onDestroy disposes the
        // latest one.
        loginDisposable = Completable
                .fromAction(new Action() {
                    @Override public void run() throws Exception {
                        // A new connection instance is created for every attempt. It uses the
                        // stored backup address, account, password and HTTPS flag; only the URL
                        // comes from the caller.
                        WebApiConnectionManager instance = WebApiConnectionManager.createNewPBInstance();

                        //Fetch last login info
                        LoginData pbLoginData = new LoginData();
                        String address = PBConfig.getBackupAddress();
                        String account = PBConfig.getBackupAccount();
                        String password = PBConfig.getBackupPassword();
                        boolean isHttps = PBConfig.getBackupIsHttps();
                        pbLoginData.setUrl(loginData.getUrl());
                        pbLoginData.setUserInputAddress(address);
                        pbLoginData.setAccount(account);
                        pbLoginData.setPassword(password);
                        pbLoginData.setIsHttps(isHttps);
                        instance.login(pbLoginData, true);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override public void run() {
                        // Success goes through the handler instead of changing state here; any
                        // pending FINISH is removed first, so one login success wakes the loop
                        // once.
                        Message msg = mHandler.obtainMessage(FINISH);
                        mHandler.removeMessages(FINISH);
                        mHandler.sendMessage(msg);
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) {
                        final URL url = loginData.getUrl();

                        if (throwable instanceof WebApiLoginException) {
                            WebApiLoginException e = (WebApiLoginException) throwable;
                            // Error codes 126 and 405 on port 5000 or 5001 trigger one retry on
                            // the alternate port: 8000 for http and 8001 for https. Because 8000
                            // and 8001 are not in that pair, a second 126 or 405 goes to
                            // handleLoginError, so the switch happens at most once per chain. A
                            // URL with no explicit port reports -1 and also goes to
                            // handleLoginError.
                            if (e.getErrorCode() == 126 || e.getErrorCode() == 405) {
                                int initPort = url.getPort();
                                if (initPort != 5000 && initPort != 5001) {
                                    handleLoginError(intervalTime, retryTimes, e);
                                } else {
                                    // Login on the default port failed, try the alternative port
                                    int port = loginData.isHttps() ? 8001 : 8000; //http => 8000, https => 8001
                                    try {
                                        URL u = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
                                        loginData.setUrl(u);
                                        doLoginAction(loginData, intervalTime, retryTimes);
                                    } catch (MalformedURLException e1) {
                                        e1.printStackTrace();
                                        stopPhotoBackup(ServiceStatus.ERROR_CONN_FAILED);
                                    }
                                }
                            } else {
                                handleLoginError(intervalTime, retryTimes, e);
                            }
                        } else if (throwable instanceof CertificateHostNotMatchException || throwable instanceof CertificateUntrustedException) {
                            stopPhotoBackup(ServiceStatus.ERROR_LOGIN_FAILED);
                        } else {
                            if (throwable instanceof SSLException) {
                                stopPhotoBackup(ServiceStatus.ERROR_CONN_FAILED);
                            } else {
                                stopPhotoBackup(ServiceStatus.ERROR_CONN_FAILED);
                            }
                        }
                    }
                });
    }

    private void handleLoginError(int intervalTime, int retryTimes, WebApiLoginException e) {
        // Code 400 maps to an account error, 403 and 404 map to an OTP error, and any other code
        // maps to a login failure.
        ServiceStatus error = ServiceStatus.ERROR_LOGIN_FAILED;

        switch (e.getErrorCode()) {
            case 400:
                error = ServiceStatus.ERROR_ACCOUNT_FAILED;
                break;
            case 403:
            case 404:
                error = ServiceStatus.ERROR_OTP_FAILED;
                break;
        }

        LoginData loginData = PBConfig.getLoginData();
        URL url = loginData.getUrl();
        boolean isQuickConnect = url != null && RelayUtil.isQuickConnectId(url.toString());

        // Whether a code counts as known depends on whether the saved URL is a QuickConnect id.
        // Known errors stop backup with the mapped status, and unknown ones schedule another
        // attempt.
        if (e.isKnownError(isQuickConnect)) {
            stopPhotoBackup(error);
        } else {
            setNextReconnect(intervalTime, retryTimes);
        }
    }


    /**
     * The attempt counter runs from 1 to TEST_COUNT_MAX at one delay. After the fifth failure the
     * next delay doubles, capped at RETRY_DELAY_MAX, and the counter restarts at 1. The message
     * waits intervalTime, the current delay, while arg1 carries the delay for the attempt after
     * it. Example: attempts 1 to 5 wait 5000 ms; after the fifth, arg1 becomes 10000 and arg2
     * becomes 1. A base of 80000 would double to 160000 and be capped at 120000.
     */
    private void setNextReconnect(int intervalTime, int retryTimes) {
        Message msg = mHandler.obtainMessage(RECONNECT);
        if (retryTimes >= TEST_COUNT_MAX) {
            int time = intervalTime * 2;
            if (time > RETRY_DELAY_MAX) {
                msg.arg1 = RETRY_DELAY_MAX;
            } else {
                msg.arg1 = time;
            }
            msg.arg2 = 1;
        } else {
            msg.arg1 = intervalTime;
            msg.arg2 = ++retryTimes;
        }
        mHandler.removeMessages(RECONNECT);
        SynoLog.d(LOG_TAG, "sendMessageDelayed... : " + intervalTime);
        mHandler.sendMessageDelayed(msg, intervalTime);

    }

    /**
     * Images are scanned first, then videos; each source uses its own lock.
     */
    private void loadAllJobs() {
        loadJobs(PBUtils.MediaStoreSource.EXTERNAL_IMAGE);
        loadJobs(PBUtils.MediaStoreSource.EXTERNAL_VIDEO);
    }

    /**
     * Status is set first, so the loop's next check sees it. Then the in-flight upload on the
     * backup connection is cancelled and the service stops.
     */
    private void stopPhotoBackup(ServiceStatus errStatus) {
        updateStatus(errStatus);
        WebApiConnectionManager.getPBInstance().cancelPhotoBackup();
        stopSelf();
        SynoLog.i(LOG_TAG, "Backup paused, status = " + errStatus.name());
    }

    /**
     * Both actions target PBBroadcastReceiver with request code 0. Their intents differ by action,
     * so they become two separate PendingIntents, and FLAG_UPDATE_CURRENT puts in the newest
     * folder path. Notification id 0 is the one prepareBackup cancels when either button is used.
     */
    private void askToAddNewSource(String folderPath) {
        Intent ignoreIntent = new Intent(this, PBBroadcastReceiver.class);
        ignoreIntent.setAction(ACTION_IGNORE_SOURCE);
        ignoreIntent.putExtra(INTENT_KEY_FOLDER_PATH, folderPath);
        PendingIntent ignorePendingIntent = PendingIntent.getBroadcast(this, 0, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent addIntent = new Intent(this, PBBroadcastReceiver.class);
        addIntent.setAction(ACTION_ADD_SOURCE);
        addIntent.putExtra(INTENT_KEY_FOLDER_PATH, folderPath);
        PendingIntent addPendingIntent = PendingIntent.getBroadcast(this, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String folderName = PBUtils.getFolderNameOfFolderPath(folderPath);
        String contentText = getString(R.string.str_ask_to_add_source);
        // The {0} placeholder in the prompt text is replaced by the folder's name.
        contentText = contentText.replace("{0}", folderName);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, "notification")
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(getResources().getColor(R.color.primary_color))
                .setContentTitle(getString(R.string.instant_upload))
                .setContentText(getString(R.string.str_found_new_source))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText))
                .addAction(R.drawable.bt_no, getString(R.string.str_no), ignorePendingIntent)
                .addAction(R.drawable.bt_yes, getString(R.string.str_yes), addPendingIntent);
        mNotiMgr.notify(0, notiBuilder.build());
    }

    /**
     * Holds the class-wide lock for the whole run and first waits 6 s before reading the queue. It
     * then handles the queue head once per pass, until status becomes STOP or NO_NETWORK or a
     * check below breaks out.
     */
    public void proceedUpload() {
        synchronized (lock) {
            try {
                Thread.sleep(DELAY_LOAD_JOBS_DURATION);
            } catch (InterruptedException ignore) {
            }

            String uploadPath = PBConfig.getUploadFolder();

            // Most exits use break below; STOP or NO_NETWORK can also be set by another thread
            // between passes.
            while (status != ServiceStatus.STOP && status != ServiceStatus.NO_NETWORK) {
                synchronized (token) {
                    // The current task was not removed from the queue, so after this wait the same
                    // task is tried again.
                    while (status == ServiceStatus.RECONNECTING) {
                        try {
                            // Blocks until updateStatus moves the status off RECONNECTING and
                            // calls token.notify().
                            token.wait();
                        } catch (InterruptedException ignore) {
                        }
                    }
                }

                // Stop uploading task if the instant upload is not activated.
                if (!PBConfig.getBackupActivatedPref()) {
                    taskMgr.clear();
                    updateStatus(ServiceStatus.STOP);
                    stopSelf();
                    break;
                }

                // Permission is checked on every pass, because it can be revoked while the loop
                // runs.
                if (!PermissionUtil.hasReadStoragePermission(this)) {
                    stopPhotoBackup(ServiceStatus.ERROR_NO_STORAGE_PERMISSION);
                    break;
                }

                // When isNetworkCanUpload returns false it has already set a status and stopped
                // the service; an existing error status also ends the loop here.
                if (isError() || !isNetworkCanUpload()) {
                    stopSelf();
                    break;
                }

                // peek leaves the task queued; the paths below either mark it done, poll it, or
                // keep it for a retry.
                currentTask = taskMgr.peek();
                if (currentTask == null) {
                    updateStatus(ServiceStatus.STARTED);
                    stopSelf();
                    break;
                }

                // Since the file can be deleted while waiting in the queue, check every time.
                String path = currentTask.getPath();
                MediaStoreSource source = currentTask.getSource();
                SynoFile file = new SynoFile(path);
                // A vanished file is marked done through hasDoneUpload and recorded with the
                // FILE_DELETED marker and isSuccess false.
                if (!file.exists()) {
                    taskMgr.hasDoneUpload();
                    this.updateLastUploadTimeStamp(currentTask, "FILE_DELETED", false);
                    continue;
                }

                int webApiResult = -1;
                // The timestamp is read before upload so that files without EXIF data can still be
                // named.
                long lastModifiedTime = getFileModifiedTimeStamp(path, source);
                // Status becomes UPLOADING before the file is checked, so a prepareBackup that
                // runs meanwhile sees isUploading and does not start a second loop.
                updateStatus(ServiceStatus.UPLOADING);
                EventBus.getDefault().post(PBServiceEvent.upadateProgress(0));
                BackupItem uploadItem = getUploadItem(path, lastModifiedTime);

                // Files that are gone or still empty after the wait are dropped with poll, and no
                // record is written for them.
                if (uploadItem == null || uploadItem.getFileBody().getFileSize() == 0) {
                    taskMgr.poll();
                    continue;
                }

                boolean uploadPhotoOnly = PBConfig.getUploadPhotoOnlyPref();
                // isImage returns a number; 0 marks a video source.
                boolean isVideo = source.isImage() == 0;
                boolean fileDeleted = false;
                String md5;

                try {
                    // A failed MD5 read produces the FILE_DELETED marker; the duplicate check is
                    // then skipped and the upload is still attempted.
                    md5 = PBUtils.readFileMD5(new File(path));
                } catch (IOException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    md5 = "FILE_DELETED";
                    fileDeleted = true;
                }

                // Photo-only mode records videos as not uploaded and removes them from the queue
                // without contacting the server.
                if (uploadPhotoOnly && isVideo) {
                    this.updateLastUploadTimeStamp(currentTask, md5, false);
                    taskMgr.poll();
                    continue;
                }

                // An MD5 already present in the backup records is given result 6, which is handled
                // the same as a finished upload, so the file is not sent again.
                if (!fileDeleted && BackupRecordsUtil.getInstance().queryMD5Exist(md5)) {
                    webApiResult = 6;
                } else {
                    WebApiConnectionManager webApiConnectionManager = WebApiConnectionManager.getPBInstance();
                    // DCIM files go straight into the upload folder. Other files go into a
                    // subfolder named by getFolderNameOfFilePath, which is created first.
                    if (PBUtils.isDCIMPath(path)) {
                        webApiResult = webApiConnectionManager.doPhotoBackup(uploadPath, uploadItem);
                    } else {
                        int createFolderResult = createFolderForNonDCIM(path);
                        if (createFolderResult == 0) {
                            String folderPath = uploadPath + "/" + PBUtils.getFolderNameOfFilePath(path);
                            webApiResult = webApiConnectionManager.doPhotoBackup(folderPath, uploadItem);
                            // Inside a subfolder, result 4 is reported as 7, so it maps to
                            // ERROR_SUBPATH_NO_PERMISSION instead of ERROR_NO_PERMISSION.
                            if (webApiResult == 4) {
                                webApiResult = 7;
                            }
                        } else {
                            // A failed makeDir gives 2, which checkUploadResult handles by
                            // starting a reconnect.
                            webApiResult = createFolderResult;
                        }
                    }
                }
                if (currentTask != null) {
                    checkUploadResult(webApiResult, md5);
                }
                // Cleared before the next pass.
                currentTask = null;
            }
        }
    }

    /**
     * MediaStore dates are in seconds and are turned into milliseconds; when the modified date is
     * -1, the date added is used. Example: modified -1 and added 1600000000 returns 1600000000000.
     */
    private long getFileModifiedTimeStamp(String path, MediaStoreSource source) {
        List<String> loadDBColumn = new ArrayList<>();
        loadDBColumn.add(MediaStore.MediaColumns.DATE_MODIFIED);
        loadDBColumn.add(MediaStore.MediaColumns.DATE_ADDED);
        List<String> timeStampList = PBUtils.loadDBDataByPath(this, source, path, loadDBColumn);
        long dateModified = Long.parseLong(timeStampList.get(0));
        long dateAdd = Long.parseLong(timeStampList.get(1));
        return dateModified != -1 ? dateModified * 1000 : dateAdd * 1000;
    }

    private void updateLastUploadTimeStamp(PBTask task, String md5, boolean isSuccess) {
        // The record stores the path, modified time, taken time, duration, MD5 and source, with
        // the times read from the media store for this task.
        List<String> atmTime = PBUtils.loadATMtime(this, task.getPath(), task.getSource());
        long dateModified = Long.parseLong(atmTime.get(0));
        long dateTaken = Long.parseLong(atmTime.get(1));
        long duration = Long.parseLong(atmTime.get(2));

        BackupRecordsUtil.getInstance().addEntry(task.getPath(), dateModified, dateTaken, duration, md5, PBUtils.MediaStoreSourceToInt(task.getSource()), isSuccess);
    }

    /**
     * Creates the subfolder under the upload folder. It returns 0 on success or status 414 and
     * returns 2 on any other failure, so the result uses the same codes checkUploadResult reads.
     */
    private int createFolderForNonDCIM(String filePath) {
        String folderName = PBUtils.getFolderNameOfFilePath(filePath);
        String uploadPath = PBConfig.getUploadFolder();
        WebApiConnectionManager webApiConnectionManager = WebApiConnectionManager.getPBInstance();
        WebIOException ioe = null;
        try {
            webApiConnectionManager.makeDir(uploadPath, folderName);
        } catch (WebIOException e) {
            ioe = e;
        } catch (IOException e) {
            // Plain IOExceptions are wrapped so that both catch paths expose a status code.
            ioe = new WebIOException(e);
        }

        // status code 414 is not treated as an error
        if (ioe == null || ioe.getStatusCode() == 414) {
            return 0;
        } else {
            SynoLog.d(LOG_TAG, "createFolder error, status code : " + ioe.getStatusCode());
            return 2;
        }
    }

    /**
     * Codes 0 and 6 count as success and are recorded. Code 2 starts a reconnect and keeps the
     * task queued. Codes 1, 3, 4, 5 and 7 stop backup with the matching error status.
     */
    private void checkUploadResult(int error, String md5) {
        if (error == 0) {
            taskMgr.hasDoneUpload();
            this.updateLastUploadTimeStamp(currentTask, md5, true);
        } else {
            if (error == 6) {
                taskMgr.hasDoneUpload();
                this.updateLastUploadTimeStamp(currentTask, md5, true);
            } else if (error == 3) {
                stopPhotoBackup(ServiceStatus.ERROR_BAD_PATH);
            } else if (error == 4) {
                stopPhotoBackup(ServiceStatus.ERROR_NO_PERMISSION);
            } else if (error == 2) {
                startReconnect();
            } else if (error == 1) {
                stopPhotoBackup(ServiceStatus.ERROR_UNKNOWN);
            } else if (error == 5) {
                stopPhotoBackup(ServiceStatus.ERROR_EXCEED_QUOTA);
            } else if (error == 7) {
                stopPhotoBackup(ServiceStatus.ERROR_SUBPATH_NO_PERMISSION);
            }

            // reset progress
            EventBus.getDefault().post(PBServiceEvent.upadateProgress(0));
            // After a failure, listeners get progress reset to 0 and the status posted again.
            EventBus.getDefault().post(PBServiceEvent.upadateStatus());
        }
    }

    private BackupItem getUploadItem(String path, long lastModifiedTime) {
        SynoFile file;

        SynoLog.d(LOG_TAG, "getUploadItem : " + path);
        file = new SynoFile(path);
        if (file.exists()) {
            String uploadFileName = "";
            // The name is the original name without its extension when that setting is on;
            // otherwise it is the EXIF date and time, and failing that, the media store timestamp.
            // Example: EXIF "YYYY:MM:DD hh:mm:ss" becomes "IMG_YYYYMMDD_hhmmss".
            boolean isKeepOriginFileName = PBConfig.getKeepOrigNamePref();

            if (isKeepOriginFileName) {
                uploadFileName = PBUtils.getFileNameNoExtensionFromPath(path);
            } else {
                try {
                    ExifInterface exif = new ExifInterface(path);
                    String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    if (datetime != null) {
                        uploadFileName = "IMG_" + datetime.replace(":", "").replace(" ", "_");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (uploadFileName.length() == 0) {
                uploadFileName = "IMG_" + PBUtils.formatDateTime(String.valueOf(lastModifiedTime));
            }

            // Waits for a file that is still being written. Length is read with i from 1 to 10,
            // each time followed by a 100 ms sleep, and read once more when i reaches 11. That
            // gives 11 reads over about 1 s. The loop also ends if the file disappears, leaving
            // queueSize at 0.
            int i = 1;
            long queueSize;
            do {
                queueSize = file.length();
                if (queueSize != 0) {
                    break;
                } else if (i++ > WAIT_FILE_COUNT) {
                    break;
                }

                try {
                    Thread.sleep(WAIT_FILE_TIME);
                    SynoLog.d(LOG_TAG, "sleep(" + WAIT_FILE_TIME + "), count = " + i);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (file.exists());

            if (queueSize == 0) {
                return null;
            }

            //Set default extension as empty string
            String extension = "";
            SynoLog.d(LOG_TAG, "getQueueSize = " + queueSize);
            // The extension is the text after the last dot in the path, without the dot, and stays
            // empty when there is no dot. Example: "a/b.jpg" gives "jpg".
            int dotIndex = path.lastIndexOf(".");
            if (dotIndex >= 0) {
                extension = path.substring(dotIndex + 1);
            }

            // The body carries the length read above, and its progress callbacks are forwarded to
            // the event bus.
            BackupFileBody item = new BackupFileBody(file, queueSize, progress -> {
                EventBus.getDefault().post(PBServiceEvent.upadateProgress(progress));
            });
            return new BackupItem(item, uploadFileName, extension);

        } else {
            return null;
        }
    }

    public static ServiceStatus getStatus() {
        return status;
    }

    /**
     * Each status carries the text resource shown for it. STOP, NO_WIFI and NO_NETWORK are neither
     * good nor errors. The ERROR_* values split into an irrecoverable and a recoverable group, and
     * the isPathError set lies inside the recoverable group.
     */
    public enum ServiceStatus {
        STOP(R.string.upload_status_suspended),
        STARTED(R.string.upload_status_connected),
        UPLOADING(R.string.upload_status_connected),
        NO_WIFI(R.string.upload_status_no_wifi),
        NO_NETWORK(R.string.network_not_available),
        RECONNECTING(R.string.upload_status_reconnecting),
        ERROR_CONN_FAILED(R.string.upload_status_connection_failed),
        ERROR_BAD_PATH(R.string.str_instant_upload_status_bad_destination),
        ERROR_NO_PERMISSION(R.string.str_instant_upload_status_no_permission),
        ERROR_ACCOUNT_FAILED(R.string.error_incorrect_account),
        ERROR_UNKNOWN(R.string.error_unknown),
        ERROR_EXCEED_QUOTA(R.string.error_upload_exceed_quota),
        ERROR_SUBPATH_NO_PERMISSION(R.string.str_instant_upload_status_no_permission),
        ERROR_QUICKCONNECT_FAILED(R.string.upload_status_quickconnect_id_not_found),
        ERROR_OTP_FAILED(R.string.error__login__otp_required),
        ERROR_LOGIN_FAILED(R.string.upload_status_connection_failed),
        ERROR_NO_STORAGE_PERMISSION(R.string.str_error_turnon_external_storage);

        private final int strId;

        ServiceStatus(int id) {
            strId = id;
        }

        /**
         * The text is resolved through the application context on each call; for the
         * storage-permission status, both {0} and {1} are replaced by the app name.
         */
        public String getString() {
            String errStr = App.getContext().getString(strId);
            if (this == ERROR_NO_STORAGE_PERMISSION) {
                String appName = App.getContext().getString(R.string.app_name);
                errStr = errStr.replace("{0}", appName).replace("{1}", appName);
            }
            return errStr;
        }

        /**
         * The good states are STARTED, UPLOADING and RECONNECTING.
         */
        public boolean isGood() {
            return this == STARTED || this == UPLOADING || this == RECONNECTING;
        }

        public boolean isError() {
            return isIrrecoverableError() || isRecoverableError();
        }

        /**
         * Returns true if the error is irrecoverable.
         *
         * @return true if the error is irrecoverable
         */
        public boolean isIrrecoverableError() {
            return this.equals(ERROR_UNKNOWN)
                    || this.equals(ERROR_CONN_FAILED)
                    || this.equals(ERROR_EXCEED_QUOTA)
                    || this.equals(ERROR_QUICKCONNECT_FAILED)
                    || this.equals(ERROR_LOGIN_FAILED);
        }

        /**
         * Returns true if the error is recoverable.
         *
         * @return true if the error is recoverable
         */
        public boolean isRecoverableError() {
            return this.equals(ERROR_ACCOUNT_FAILED)
                    || this.equals(ERROR_BAD_PATH)
                    || this.equals(ERROR_SUBPATH_NO_PERMISSION)
                    || this.equals(ERROR_NO_PERMISSION)
                    || this.equals(ERROR_OTP_FAILED)
                    || this.equals(ERROR_NO_STORAGE_PERMISSION);
        }

        /**
         * Returns true if the error is a path related error.
         *
         * @return true if the error is path related
         */
        public boolean isPathError() {
            return this.equals(ERROR_BAD_PATH)
                    || this.equals(ERROR_SUBPATH_NO_PERMISSION)
                    || this.equals(ERROR_NO_PERMISSION);
        }
    }
}
