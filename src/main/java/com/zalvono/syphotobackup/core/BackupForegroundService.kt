/*
 * Runs backup upload passes inside a foreground service and stops the service once no pass is left
 * running. Each start command promotes the service to foreground and records the latest start id.
 * If backup is activated, it then bumps the running-pass counter and launches an upload on the IO
 * dispatcher. When an upload ends, a main-thread callback decrements the counter and calls
 * stopSelf only at zero. A non-exported ACTION_STOP receiver can also stop the service unless
 * backup was re-activated, and a system timeout pauses backup, cancels the current upload and
 * stops.
 */
package com.zalvono.syphotobackup.core

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.zalvono.syphotobackup.notification.BackupNotificationHelper
import com.zalvono.syphotobackup.util.ObjectProvider
import com.zalvono.syphotobackup.util.ServiceStatus
import com.zalvono.syphotobackup.util.ServiceUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Foreground service that runs upload passes of the backup executor and
 * stops itself once no pass is left running.
 */
class BackupForegroundService : Service() {

    /**
     * Non-null only after a successful registration; it serves as the already-registered check and
     * is cleared in onDestroy.
     */
    private var mStopReceiver: BroadcastReceiver? = null
    /**
     * Start id from the most recent onStartCommand, passed to every stopSelf call in this class.
     */
    internal var mLastStartId = 0

    /** Upload passes started but not yet finished. Keeps the idle stop from ending the service while another pass runs. */
    internal val mRunningPasses = AtomicInteger(0)

    private val pbUploadExecutor = BackupExecutor(object : BackupCallback {
        override fun onPBStopped() {
            PBServiceManager.writeLogText("BackupForegroundService onPBStopped")
        }
    })

    /**
     * Built around the same executor; registered at the start of every pass and unregistered in
     * onDestroy.
     */
    private val statusChangeListener = PBServiceStatusChangeListener(pbUploadExecutor)

    override fun onCreate() {
        super.onCreate()
        registerStopReceiver()
    }

    /** Registers the receiver for ACTION_STOP broadcasts, once. */
    internal fun registerStopReceiver() {
        // onCreate and every start command both call this, so the guard prevents registering a
        // second receiver.
        if (mStopReceiver != null) {
            return
        }
        // If registration throws, mStopReceiver stays null and the next start command tries again.
        try {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    intent?.let { processIntent(it) }
                }
            }
            val stopFilter = IntentFilter(ACTION_STOP)
            ContextCompat.registerReceiver(this, receiver, stopFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            mStopReceiver = receiver
        } catch (e: Exception) {
            PBServiceManager.writeLogText("BackupForegroundService register stop receiver failed, no broadcast can stop it: ${e.message}")
        }
    }

    internal fun processIntent(intent: Intent) {
        when (intent.action) {
            ACTION_STOP -> {
                // A stop broadcast that arrives after backup was switched back on is ignored, so
                // the running pass is not cut off.
                if (SyPhotoBackup.backupSettings.isBackupActivated) {
                    PBServiceManager.writeLogText("BackupForegroundService stale stop, backup is on again")
                    return
                }
                PBServiceManager.writeLogText("BackupForegroundService stop requested")
                stopSelf(mLastStartId)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        doOnStartCommand(startId)
        return super.onStartCommand(intent, flags, startId)
    }

    /** Goes foreground and starts a new upload pass unless backup is off; returns whether a pass was started. */
    internal fun doOnStartCommand(startId: Int): Boolean {
        mLastStartId = startId
        // If promotion fails, the counter is untouched and no pass starts.
        if (!startAsForeground()) {
            return false
        }
        registerStopReceiver()
        PBServiceManager.isForegroundServiceRunning = true
        // The foreground step comes first, so even a start with backup off goes foreground before
        // it stops.
        if (!SyPhotoBackup.backupSettings.isBackupActivated) {
            PBServiceManager.writeLogText("BackupForegroundService started while backup is off, stop")
            stopSelf(mLastStartId)
            return false
        }

        PBServiceManager.writeLogText("BackupForegroundService start")
        // Incremented before the launch so that the decrement in requestStopWhenIdle always pairs
        // with it.
        mRunningPasses.incrementAndGet()
        startUploadPass()
        return true
    }

    internal fun startAsForeground(): Boolean {
        val notification = BackupNotificationHelper.getBackupServiceNotification(this)
        return ServiceUtils.startForeground(this, BackupNotificationHelper.NOTI_ID_BACKUP_SERVICE, notification, mLastStartId)
    }

    internal fun startUploadPass() {
        statusChangeListener.register(this)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                pbUploadExecutor.proceedUpload(statusChangeListener)
            } finally {
                requestStopWhenIdle()
            }
        }
    }

    /** Stops the service once the last pass completes; yields to any still-running pass. */
    internal fun requestStopWhenIdle() {
        ObjectProvider.postToMainThread {
            // Example: two starts raise the counter to 2; the first pass to finish drops it to 1
            // and skips the stop, and the second drops it to 0 and stops.
            if (mRunningPasses.decrementAndGet() > 0) {
                PBServiceManager.writeLogText("skip idle stop, another upload pass is running")
                return@postToMainThread
            }
            stopSelf(mLastStartId)
        }
    }

    /**
     * Called by the system when the foreground service has run out of time;
     * pauses the backup and stops the service.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        doOnTimeout()
    }

    internal fun doOnTimeout() {
        PBServiceManager.writeLogText("BackupForegroundService timed out")
        // Paused flag and STOP status are set before the upload is cancelled.
        PBServiceManager.isPaused = true
        PBServiceManager.updateStatus(ServiceStatus.STOP)
        // cancel the in-flight upload
        SyPhotoBackup.uploadManager.cancelCurrentTask()
        BackupNotificationHelper.notifyBackupServiceTimeout(this)
        // Removes the notification before stopSelf.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(mLastStartId)
    }

    override fun onDestroy() {
        mStopReceiver?.let {
            try {
                // Throws IllegalArgumentException if the receiver is not registered, which is
                // logged instead of crashing destroy.
                unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                PBServiceManager.writeLogText("BackupForegroundService stop receiver already unregistered")
            }
        }
        mStopReceiver = null
        PBServiceManager.isForegroundServiceRunning = false
        statusChangeListener.unregister()
        stopForeground(true)
        PBServiceManager.writeLogText("BackupForegroundService ended")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        internal const val ACTION_STOP = "com.zalvono.syphotobackup.core.BackupForegroundService.ACTION_STOP"

        fun getIntent(context: Context): Intent {
            return Intent(context, BackupForegroundService::class.java)
        }

        internal fun getStopIntent(context: Context): Intent {
            // The action is implicit, so setting the package limits delivery to this app, matching
            // the non-exported registration.
            return Intent(ACTION_STOP).apply {
                `package` = context.packageName
            }
        }

        /** Asks a running service to stop by sending the stop broadcast. */
        internal fun stopService(context: Context) {
            PBServiceManager.writeLogText("BackupForegroundService stopService()")
            // A broadcast rather than a direct stop lets processIntent ignore it when backup has
            // been turned back on.
            context.sendBroadcast(getStopIntent(context))
        }
    }
}
