package com.zalvono.syphotobackup.core

import com.zalvono.syphotobackup.db.BackupQueueTable

/**
 * Uploads one queued media file at a time for BackupExecutor. The app supplies it, see
 * DefaultBackupUploadManager.
 */
abstract class BackupUploadManager {

    /**
     * Uploads the file of the task and blocks until it is done, failed or cancelled.
     */
    abstract fun doPhotoBackup(backupTask: BackupQueueTable): PhotoBackupResult

    /**
     * Stops the upload in progress, if any; its doPhotoBackup then returns CANCELED.
     */
    abstract fun cancelCurrentTask()

    abstract fun isCurrentTaskVideo(): Boolean

    /**
     * The outcome of one upload. exception is the failure behind the result, if any; errorCode
     * details API_ERROR and NO_SPACE_PERMISSION results, -1 meaning no detail.
     */
    class PhotoBackupResult @JvmOverloads constructor(
        val result: BackupResult,
        val exception: Exception? = null,
        errCode: Int = -1
    ) {
        val errorCode: Int = errCode
    }
}
