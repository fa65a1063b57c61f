package com.zalvono.syphotobackup.core.impl.db

import androidx.room.Room

import com.zalvono.syphotobackup.core.SyPhotoBackup

internal object BackupRecordDbHelper {
    /**
     * Built lazily on first use, so SyPhotoBackup.appContext must be set before any call here.
     * Room by default rejects queries on the main thread, so use the DAOs from a worker thread.
     */
    private val dbInstance by lazy {
        Room.databaseBuilder(SyPhotoBackup.appContext, BackupRecordDatabase::class.java, "BackupRecordDatabase")
            .build()
    }

    fun getBackupRecordDao(): BackupRecordDao = dbInstance.backupRecordDao()

    fun getSkippedFilesDao(): SkippedFilesDao = dbInstance.skippedFilesDao()
}
