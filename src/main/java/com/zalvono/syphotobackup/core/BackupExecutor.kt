/*
 * Works through the photo backup queue one task at a time on the caller's thread, uploading each
 * media file that still exists and recording the outcome. proceedUpload waits, then loops,
 * checking pause state, listener checks, storage permission, an empty queue and the activation
 * setting before each task. For each task, determineFileToUpload hashes the file,
 * checkDuplicateUpload chooses between a duplicate result and a real upload, and checkUploadResult
 * either records the task, removing it from the queue, or pauses the service with the task still
 * queued. uploadTaskCounter is shared across these steps and batches the image database refreshes.
 */
package com.zalvono.syphotobackup.core

import android.content.ContentUris
import android.util.Log
import com.zalvono.sylib.util.IOUtils
import com.zalvono.syphotobackup.db.BackupQueueDbHelper
import com.zalvono.syphotobackup.db.BackupQueueTable
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.item.SkippedFilesItem
import com.zalvono.syphotobackup.util.PBUtils
import com.zalvono.syphotobackup.util.PermissionUtil
import com.zalvono.syphotobackup.util.ServiceStatus

class BackupExecutor internal constructor(private val mCallback: BackupCallback) {

    /**
     * Counts successful uploads since the last image database refresh. If updateImageRepoPeriod is
     * 20, the twentieth success triggers a refresh and updateImageDb sets the count back to 0.
     */
    private var uploadTaskCounter: Int = 0

    internal fun proceedUpload(statusChangeListener: PBServiceStatusChangeListener) {
        try {
            // Blocks for six seconds before loading jobs. An interrupt is only logged, and the
            // method then carries on.
            Thread.sleep(DELAY_LOAD_JOBS_DURATION)
        } catch (e: InterruptedException) {
            Log.e(LOG_TAG, "Load jobs delay has been interrupted")
        }
        PBServiceManager.updateStatus(ServiceStatus.STARTED)

        // Runs until something else sets STOP or one of the breaks below fires. The loop only
        // moves forward because updateLastUploadTimeStamp polls the current task.
        while (PBServiceManager.status != ServiceStatus.STOP) {
            // Paused to break the outer loop when service is paused.
            if (PBServiceManager.isPaused) {
                mCallback.onPBStopped()
                break
            }

            if (!statusChangeListener.checkAll()) {
                // A failed check pauses through pausePhotoBackup, which has already notified the
                // callback.
                if (!PBServiceManager.isPaused) {
                    mCallback.onPBStopped()
                }
                break
            }

            if (!PermissionUtil.hasPermission(SyPhotoBackup.appContext,
                    PermissionUtil.readExternalStoragePermissions)) {
                pausePhotoBackup(ServiceStatus.ERROR_NO_STORAGE_PERMISSION)
                break
            }

            // Uses peek, not poll, so the task stays at the head of the queue until its outcome is
            // recorded. A paused task is therefore tried again on the next run.
            val currentTask = PBTaskManager.peek()
            if (currentTask == null) {
                // An empty queue ends the run: the status becomes STOP and any pending uploads are
                // flushed to the image database before the callback is notified.
                PBServiceManager.updateStatus(ServiceStatus.STOP)
                updateImageDb()
                mCallback.onPBStopped()
                break
            }

            if (!SyPhotoBackup.backupSettings.isBackupActivated()) {
                stopPhotoBackup()
                break
            }

            // Files no longer present in the media store are recorded as deleted
            val cursor = SyPhotoBackup.appContext.contentResolver
                    .query(currentTask.uri, arrayOf("_id"), null, null, null)

            // A null cursor counts as zero rows and is handled the same way as a file that is gone
            // from the media store.
            if ((cursor?.count ?: 0) > 0) {
                PBServiceManager.updateStatus(ServiceStatus.UPLOADING)
                determineFileToUpload(currentTask)
            } else {
                updateLastUploadTimeStamp(currentTask, false, "FILE_DELETED")
            }
            IOUtils.closeSilently(cursor)
            // pausePhotoBackup has already notified the callback.
            if (PBServiceManager.isPaused) {
                break
            }
        }
    }

    private fun determineFileToUpload(currentTask: BackupQueueTable) {
        // The hash is computed before the photo-only check, so skipped videos still store their
        // MD5 in the record.
        val MD5 = PBUtils.getFileMD5(SyPhotoBackup.appContext, currentTask.uri)
        val uploadPhotoOnly = SyPhotoBackup.backupSettings.isUploadPhotoOnly()
        val isVideo = currentTask.source.isVideo

        if (uploadPhotoOnly && isVideo) {
            // videos are skipped when only photos are backed up
            updateLastUploadTimeStamp(currentTask, false, MD5)
        } else {
            val photoBackupResult = checkDuplicateUpload(currentTask, MD5)
            checkUploadResult(currentTask, photoBackupResult, MD5)
        }
    }

    private fun checkDuplicateUpload(currentTask: BackupQueueTable, MD5: String): BackupUploadManager.PhotoBackupResult {
        PBServiceManager.writeLogText("Upload file: " + currentTask.path + currentTask.fileName)

        val photoBackupResult: BackupUploadManager.PhotoBackupResult
        // The FILE_DELETED marker skips the duplicate lookup and goes straight to an upload
        // attempt.
        if (MD5 == "FILE_DELETED") {
            photoBackupResult = SyPhotoBackup.uploadManager.doPhotoBackup(currentTask)
        } else if (SyPhotoBackup.backupDbManager.queryMD5Exist(MD5, currentTask.backupRecordPath)) {
            photoBackupResult =
                BackupUploadManager.PhotoBackupResult(BackupResult.PHOTOBACKUP_DUPLICATE_MD5)
        } else {
            photoBackupResult = SyPhotoBackup.uploadManager.doPhotoBackup(currentTask)
        }
        return photoBackupResult
    }

    private fun checkUploadResult(currentTask: BackupQueueTable, photoBackupResult: BackupUploadManager.PhotoBackupResult,
                                  MD5: String) {
        // Settings keep only the exception from the latest attempt, because every result either
        // overwrites or clears it.
        if (photoBackupResult.exception != null) {
            SyPhotoBackup.backupSettings
                .setLastBackupException(photoBackupResult.exception.toString())
        } else {
            SyPhotoBackup.backupSettings.clearLastBackupException()
        }
        PBServiceManager.writeLogText("result: " + photoBackupResult.result.name)

        when (photoBackupResult.result) {
            // Success and duplicate both mark the task as uploaded, but only a success counts
            // toward the periodic refresh.
            BackupResult.SUCCESS ->
            {
                updateLastUploadTimeStamp(currentTask, true, MD5)
                uploadTaskCounter++
                if (uploadTaskCounter >= SyPhotoBackup.updateImageRepoPeriod) {
                    updateImageDb()
                }
            }
            BackupResult.PHOTOBACKUP_DUPLICATE_MD5 ->
            {
                updateLastUploadTimeStamp(currentTask, true, MD5)
            }
            // These service-side results pause without polling, so the task stays at the head of
            // the queue.
            BackupResult.NO_SPACE_PERMISSION ->
                pausePhotoBackup(ServiceStatus.ERROR_NO_SPACE_PERMISSION)
            BackupResult.FAILED_CONNECTION ->
                pausePhotoBackup(ServiceStatus.RECONNECTING)
            BackupResult.NETWORK_ERROR ->
                pausePhotoBackup(ServiceStatus.NO_NETWORK)
            BackupResult.NO_SUCH_API ->
                pausePhotoBackup(ServiceStatus.ERROR_NO_SUCH_API)
            BackupResult.UPLOAD_EXCEED_QUOTA ->
                pausePhotoBackup(ServiceStatus.ERROR_EXCEED_QUOTA)
            // A cancel consumes the task only for a video in photo-only mode; any other cancel
            // leaves it queued.
            BackupResult.CANCELED ->
            {
                if (SyPhotoBackup.backupSettings.isUploadPhotoOnly() && currentTask.source.isVideo) {
                    updateLastUploadTimeStamp(currentTask, false, MD5)
                }
            }
            BackupResult.FILE_FORMAT_UNSUPPORTED ->
            {
                val uri = ContentUris.withAppendedId(currentTask.source.uri, currentTask.dbId)
                SyPhotoBackup.backupDbManager.insertSkippedFile(uri.toString(),
                        currentTask.backupRecordPath, SkippedFilesItem.SkippedType.UNSUPPORTED_FORMAT)
                updateLastUploadTimeStamp(currentTask, false, MD5)
            }
            // Missing and corrupted files are both logged as CORRUPTED_FILE and recorded with the
            // FILE_DELETED marker instead of their hash.
            BackupResult.PHOTOBACKUP_FILE_NOT_EXIST,
            BackupResult.FILE_CORRUPTED ->
            {
                val uri = ContentUris.withAppendedId(currentTask.source.uri, currentTask.dbId)
                SyPhotoBackup.backupDbManager.insertSkippedFile(uri.toString(),
                        currentTask.backupRecordPath, SkippedFilesItem.SkippedType.CORRUPTED_FILE)
                updateLastUploadTimeStamp(currentTask, false, "FILE_DELETED")
            }
            // Only API_ERROR passes errorCode; every other pause uses the default of -1.
            BackupResult.API_ERROR ->
                pausePhotoBackup(ServiceStatus.ERROR_API, photoBackupResult.errorCode)
            BackupResult.CERTIFICATE_UNTRUSTED ->
                pausePhotoBackup(ServiceStatus.ERROR_CERTIFICATE_UNTRUSTED)
            BackupResult.UNKNOWN ->
            {
                val e = photoBackupResult.exception
                pausePhotoBackup(ServiceStatus.ERROR_UNKNOWN)
                PBServiceManager.writeLogText("ERROR_UNKNOWN: " + if ((e != null)) e.message else null)
            }
        }
    }

    /**
     * Writes the record, then removes the task from the persistent queue table and from the
     * in-memory queue, which lets the loop move on. It also resets the auto-retry state and
     * returns the modified timestamp of the record it built.
     */
    private fun updateLastUploadTimeStamp(currentTask: BackupQueueTable, uploadStatus: Boolean, MD5: String): Long {
        val item = BackupRecordItem.getFromTask(SyPhotoBackup.appContext, currentTask, uploadStatus, MD5)
        SyPhotoBackup.backupDbManager.insertBackupRecord(item)
        BackupQueueDbHelper.removeBackupQueueTable(currentTask)
        PBTaskManager.poll()
        PBServiceManager.resetAutoRetry()
        return item.fileModifiedTimeStamp
    }

    private fun stopPhotoBackup() {
        PBServiceManager.cancelService()
        mCallback.onPBStopped()
    }

    fun pausePhotoBackup(newStatus: ServiceStatus, errorCode: Int = -1) {
        // isPaused is set first so that the loop's check after each task breaks, even though this
        // runs deep inside an iteration.
        PBServiceManager.isPaused = true
        SyPhotoBackup.uploadManager.cancelCurrentTask()
        PBServiceManager.updateStatus(newStatus, errorCode)
        // RECONNECTING goes to the reconnect handler instead of auto-retry. Other statuses
        // schedule a retry only if they report themselves as recoverable.
        if (newStatus == ServiceStatus.RECONNECTING) {
            SyPhotoBackup.callbackHandler.doReconnect()
        } else if (newStatus.isAutoRetryRecoverable()) {
            PBServiceManager.setAutoRetry()
        }
        Log.i(LOG_TAG, "Backup paused, status = " + newStatus + ", errorCode = " + errorCode)
        // Flushes any counted uploads before notifying, so a pause never loses a pending refresh.
        updateImageDb()
        mCallback.onPBStopped()
    }

    private fun updateImageDb() {
        // Does nothing when no upload has succeeded since the last refresh.
        if (uploadTaskCounter > 0) {
            SyPhotoBackup.callbackHandler.updateImageDb()
            uploadTaskCounter = 0
        }
    }

    companion object {
        private const val LOG_TAG = "BackupExecutor"

        private const val DELAY_LOAD_JOBS_DURATION: Long = 6000
    }
}
