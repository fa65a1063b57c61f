package com.zalvono.syphotobackup.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Keeps the backup queue across runs, so a later run resumes it without scanning MediaStore
 * again. Built by BackupQueueDbHelper.
 */
@Database(entities = {BackupQueueEntity.class}, version = 1, exportSchema = false)
public abstract class BackupQueueDatabase extends RoomDatabase {
    public abstract BackupQueueDao backupQueueDao();
}
