/*
 * Keeps one Room database for the backup queue and forwards each call to its DAO to read, insert,
 * remove or clear BackupQueueTable rows.
 */
package com.zalvono.syphotobackup.db

import androidx.room.Room

import com.zalvono.syphotobackup.core.SyPhotoBackup

internal object BackupQueueDbHelper {
    /**
     * The database is built on the first call to any method here, using SyPhotoBackup.appContext.
     * The builder does not allow main-thread queries, so Room rejects these calls on the main
     * thread.
     */
    private val dbInstance by lazy {
        BackupQueueDatabase::class.java
            .let {
                Room.databaseBuilder(SyPhotoBackup.appContext, it, "BackupQueueDatabase")
            }
            .build()
    }

    fun getBackupQueue(): List<BackupQueueTable> = dbInstance.backupQueueDao().getBackupQueue()

    fun insertBackupQueue(list: List<BackupQueueTable>) =
        dbInstance.backupQueueDao().insertBackupQueue(list)

    fun removeBackupQueueTable(task: BackupQueueTable) =
        dbInstance.backupQueueDao().removeBackupQueueTable(task)

    fun clearBackupQueueTable() = dbInstance.backupQueueDao().clearBackupQueueTable()
}
