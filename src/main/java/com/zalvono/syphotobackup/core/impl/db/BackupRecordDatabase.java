package com.zalvono.syphotobackup.core.impl.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The backup records and skipped files of DefaultBackupDbManager. Built by BackupRecordDbHelper.
 */
@Database(entities = {BackupRecordTable.class, SkippedFilesTable.class}, version = 1, exportSchema = false)
public abstract class BackupRecordDatabase extends RoomDatabase {
    public abstract BackupRecordDao backupRecordDao();

    public abstract SkippedFilesDao skippedFilesDao();
}
