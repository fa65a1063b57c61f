/*
 * Provides a no-op upload manager: each backup request returns a CANCELED result at once,
 * cancelling does nothing, and no task counts as video.
 */
package com.zalvono.syphotobackup.core.impl

import com.zalvono.syphotobackup.core.BackupResult
import com.zalvono.syphotobackup.core.BackupUploadManager
import com.zalvono.syphotobackup.db.BackupQueueTable

open class DefaultBackupUploadManager : BackupUploadManager() {
    override fun doPhotoBackup(backupTask: BackupQueueTable) = PhotoBackupResult(BackupResult.CANCELED)
    override fun cancelCurrentTask() = Unit
    override fun isCurrentTaskVideo() = false
}
