/*
 * Runs the photo backup scan as a WorkManager coroutine job, scheduled either once or hourly as
 * unique work under one tag, with an ignore-error flag passed in the input data. doWork opens the
 * log, reads that flag, initialises the scanner and runs prepareBackup, then always marks the
 * scanner stopped. The scanner gets a lambda that promotes the job to a foreground data-sync
 * service, and getForegroundInfo returns the same notification when WorkManager asks for it.
 */
package com.zalvono.syphotobackup.core

import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.zalvono.syphotobackup.notification.BackupNotificationHelper
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class BackupWork(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams), BackupCallback {

    /**
     * setForeground is a suspend function of CoroutineWorker, so the scanner must call this lambda
     * from a coroutine.
     */
    private val backupScanner = BackupScanner(applicationContext, this) {
        PBServiceManager.writeLogText("switch to foreground")
        setForeground(createForegroundInfo())
    }

    companion object {
        private const val TAG = "BackupWork"
        private const val KEY_IGNORE_ERROR = "ignore_error"

        internal fun scheduleWork(ignoreError: Boolean = false): Operation {
            val data = Data.Builder()
                    .putBoolean(KEY_IGNORE_ERROR, ignoreError)
                    .build()
            // If the expedited quota is used up, the request runs as ordinary work instead of
            // being rejected.
            val upload = OneTimeWorkRequest.Builder(BackupWork::class.java)
                    .addTag(TAG)
                    .setInputData(data)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()
            // Unique & Keep will keep working the job and ignore the later jobs.
            return WorkManager.getInstance(SyPhotoBackup.appContext).enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, upload)
        }

        internal fun schedulePeriodicWork(delayStart: Boolean = false, ignoreError: Boolean = false): Operation {
            val data = Data.Builder()
                    .putBoolean(KEY_IGNORE_ERROR, ignoreError)
                    .build()
            // Because of KEEP, an already enqueued periodic job is left as it is, so a new
            // delayStart or ignoreError value takes effect only after revokeWork.
            val rq = PeriodicWorkRequest.Builder(BackupWork::class.java, 1, TimeUnit.HOURS)
                    .addTag(TAG)
                    .setInputData(data)
            if (delayStart) {
                rq.setInitialDelay(1, TimeUnit.HOURS)
            }
            return WorkManager.getInstance(SyPhotoBackup.appContext).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, rq.build())
        }

        internal fun revokeWork() {
            PBServiceManager.writeLogText("revokeWork")
            // Clears the shared running flag first; cancelling by tag removes both the one-time
            // and the periodic job, since both carry TAG.
            PBServiceManager.isBackupScannerRunning = false
            WorkManager.getInstance(SyPhotoBackup.appContext).cancelAllWorkByTag(TAG)
        }
    }

    /**
     * Forwards the scanner's stop callback to the worker's onStopped hook.
     */
    override fun onPBStopped() {
        onStopped()
    }

    override suspend fun doWork(): Result {
        try {
            PBServiceManager.createLogFile()
            PBServiceManager.writeLogText("doWork: ${Thread.currentThread().name}")
            // Defaults to false when the request carries no flag.
            val ignoreError = inputData.getBoolean(KEY_IGNORE_ERROR, false)
            backupScanner.init()
            backupScanner.prepareBackup(ignoreError)
            return Result.success()
        } catch (e: CancellationException) {
            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure()
        } finally {
            // Runs on success, cancellation and failure alike, so the scanner is marked stopped on
            // every exit.
            backupScanner.markStop()
            PBServiceManager.writeLogText("stop BackupWork")
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo()
    }

    private fun createForegroundInfo(): ForegroundInfo {
        val notification = BackupNotificationHelper.getBackupScanningNotification(applicationContext)
        return ForegroundInfo(BackupNotificationHelper.NOTI_ID_BACKUP_SCANNING, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
