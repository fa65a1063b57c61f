/*
 * Scans external image and video media for files to back up, queues them as upload jobs and starts
 * the upload either in place or through a foreground service. Callers run init, then
 * prepareBackup, then markStop; init registers the status listener and records the start time that
 * loadJobs later checks. A queue stored in the database is used instead of a new scan when it is
 * not empty, and a new scan's result is written back to that table. Shared state lives in the
 * PBServiceManager and PBTaskManager objects, and stopSilently keeps markStop from clearing the
 * scanner-running flag.
 */
package com.zalvono.syphotobackup.core

import android.content.Context
import com.zalvono.syphotobackup.db.BackupQueueDbHelper
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.notification.BackupNotificationHelper
import com.zalvono.syphotobackup.trigger.PBServiceAlarm
import com.zalvono.syphotobackup.util.PBUtils
import com.zalvono.syphotobackup.util.PermissionUtil
import com.zalvono.syphotobackup.util.ServiceStatus

/**
 * A non-null switchToForegroundCallback is what marks a run as a background job.
 */
class BackupScanner internal constructor(private val context: Context, private val callback: BackupCallback, private val switchToForegroundCallback: (suspend () -> Unit)? = null) {
    private val backupSettings: BackupSettings = SyPhotoBackup.backupSettings
    private val pbUploadExecutor = BackupExecutor(callback)
    private val statusChangeListener: PBServiceStatusChangeListener = PBServiceStatusChangeListener(pbUploadExecutor)
    private var startTime = 0L
    /**
     * Starts true unless this is a background job that can use periodic work, so only such runs
     * can ever invoke switchToForegroundCallback.
     */
    private var hasSetForeground = !isBackgroundJob() || !PBUtils.canUsePeriodicWork(context)
    private var stopSilently = false

    private fun isBackgroundJob(): Boolean {
        return switchToForegroundCallback != null
    }

    fun init() {
        PBServiceManager.writeLogText("BackupScanner init")
        statusChangeListener.register(context)
        startTime = System.currentTimeMillis()
    }

    /**
     * With ignoreError true, the pause is cleared and the scan is forced; otherwise it scans only
     * when the status is not an unrecoverable error and the charge condition holds.
     */
    suspend fun prepareBackup(ignoreError: Boolean) {
        if (!SyPhotoBackup.backupSettings.isBackupActivated) {
            stopPhotoBackup()
            return
        }

        if (PBUtils.canUsePeriodicWork(context)) {
            PBServiceManager.writeLogText("is periodic work, cancel alarm.")
            PBServiceAlarm.cancelCheckServiceAliveAlarm()
        } else {
            PBServiceManager.writeLogText("is not periodic work, set alarm.")
            PBServiceAlarm.setCheckServiceAliveAlarm()
        }

        // Both of these early returns skip callback.onPBStopped.
        if (PBServiceManager.status == ServiceStatus.UPLOADING) {
            return
        }

        if (isBackgroundJob() && PBServiceManager.isServiceRunning) {
            return
        }

        PBServiceManager.isBackupScannerRunning = true
        PBServiceManager.writeLogText("Ignore error: $ignoreError")
        if (ignoreError) {
            PBServiceManager.isPaused = false
            PBServiceManager.updateStatus(ServiceStatus.PREPARING)
            calculateBackupSourceSet()
        } else if (!PBServiceManager.status.isUnrecoverableError() && statusChangeListener.validateChargeCondition()) {
            calculateBackupSourceSet()
        }
        // Reached on every path that gets past the guards above, whether or not a scan ran.
        callback.onPBStopped()
    }

    fun markStop() {
        statusChangeListener.unregister()
        if (!stopSilently) {
            PBServiceManager.isBackupScannerRunning = false
            PBServiceManager.writeLogText("BackupScanner stopSelf")
        } else {
            PBServiceManager.writeLogText("BackupScanner stopSilently")
        }
    }

    private suspend fun calculateBackupSourceSet() {
        SyPhotoBackup.callbackHandler.clearConvertFiles()
        val dbBackupQueue = BackupQueueDbHelper.getBackupQueue()
        PBServiceManager.writeLogText("dbBackupQueue size:" + dbBackupQueue.size)
        PBTaskManager.clear()
        // A non-empty stored queue is resumed as is, with no new media scan.
        if (dbBackupQueue.isNotEmpty()) {
            PBTaskManager.addJob(dbBackupQueue)
        } else {
            try {
                prepareBackupSourceSet(MediaStoreSource.EXTERNAL_IMAGE)
                prepareBackupSourceSet(MediaStoreSource.EXTERNAL_VIDEO)
                // The scanned queue is stored so a later run can resume it from the database.
                BackupQueueDbHelper.insertBackupQueue(PBTaskManager.getRemainJobQueue())
            } catch (e: SecurityException) {
                pbUploadExecutor.pausePhotoBackup(ServiceStatus.ERROR_NO_STORAGE_PERMISSION)
                return
            } catch (e: ServiceStatusException) {
                // Raised by loadJobs on a charge failure, a cleared scanner flag or another
                // running service; the status is left unchanged.
                return
            }
        }
        PBServiceManager.writeLogText("PBTaskManager.getQueueSize: " + PBTaskManager.queueSize)
        // The scanner flag can be cleared during the scan, so it is checked again here before
        // uploading.
        if (PBTaskManager.queueSize == 0 || !PBServiceManager.isBackupScannerRunning) {
            BackupQueueDbHelper.clearBackupQueueTable()
            PBServiceManager.updateStatus(ServiceStatus.STOP)
            return
        }
        if (!stopSilently && statusChangeListener.checkAll() && !PBServiceManager.isPaused) {
            // For example, with a threshold of 100, a queue of 150 goes to the foreground service,
            // or uploads in place for a background job without periodic work, while a queue of 50
            // always uploads in place.
            if (PBTaskManager.queueSize > SyPhotoBackup.foregroundBackupThreshold) {
                if (isBackgroundJob() && !PBUtils.canUsePeriodicWork(context)) {
                    pbUploadExecutor.proceedUpload(statusChangeListener)
                } else {
                    PBServiceManager.writeLogText("Ready to start BackupForegroundService")
                    try {
                        context.startForegroundService(BackupForegroundService.getIntent(context))
                        // Once the service has started, this scanner stops listening for status
                        // changes.
                        statusChangeListener.unregister()
                    } catch (e: Exception) {
                        // Foreground service could not be started; upload from here instead.
                        pbUploadExecutor.proceedUpload(statusChangeListener)
                    }
                }
            } else {
                pbUploadExecutor.proceedUpload(statusChangeListener)
            }
        }
    }

    private suspend fun prepareBackupSourceSet(source: MediaStoreSource) {
        if (!PermissionUtil.hasPermission(SyPhotoBackup.appContext, PermissionUtil.readExternalStoragePermissions)) {
            throw SecurityException()
        }
        updateNewFolderSet(source)
        loadJobs(source)
    }

    /**
     * In custom mode, a notification is sent for each untracked folder that has previewable jobs,
     * skipping DCIM paths when custom DCIM is checked; in every mode, all untracked folders are
     * then added to the backup folder set.
     */
    private fun updateNewFolderSet(source: MediaStoreSource) {
        val untrackedFolderSet = backupSettings.getUntrackedFolderSet(source)
        if (backupSettings.backupSourceMode.isCustom) {
            for (folderPath in untrackedFolderSet) {
                if (backupSettings.isBackupCustomDCIMChecked && PBUtils.isDCIMPath(folderPath)) {
                    continue
                }
                if (PBTaskManager.getUploadJobPreviewSize(folderPath, source) > 0) {
                    BackupNotificationHelper.notifyNewSrcFound(context, folderPath)
                }
            }
        }
        backupSettings.updateBackupFolderSet(untrackedFolderSet)
    }

    private suspend fun loadJobs(source: MediaStoreSource) {
        for (folderPath in backupSettings.backupFolderSetExternal) {
            if (!backupSettings.isBackupActivated) {
                stopPhotoBackup()
                return
            }

            // stopSilently makes markStop leave isBackupScannerRunning as it is.
            if (PBServiceManager.isPBServiceRunning && isBackgroundJob()) {
                stopSilently = true
                throw ServiceStatusException()
            }

            if (!statusChangeListener.checkCharge() || !PBServiceManager.isBackupScannerRunning) {
                throw ServiceStatusException()
            }
            // For example, with a threshold of 10000 ms and 12000 ms elapsed, the switch to
            // foreground happens once, since hasSetForeground then stays true.
            if (System.currentTimeMillis() - startTime > SyPhotoBackup.scannerSetForegroundThresholdMilli
                && !hasSetForeground
            ) {
                hasSetForeground = true
                switchToForegroundCallback?.invoke()
            }
            PBServiceManager.writeLogText("Source: " + source.uri + ", Folder: " + folderPath)
            val jobListForFolder = PBTaskManager.getUploadJobListForFolder(folderPath, source)
            // Empty folders leave the status and the queue untouched.
            if (jobListForFolder.isNotEmpty()) {
                PBServiceManager.updateStatus(ServiceStatus.PREPARING)
                PBTaskManager.mergeJob(jobListForFolder)
            }
        }
    }

    private fun stopPhotoBackup() {
        PBServiceManager.cancelService()
        callback.onPBStopped()
    }
}
