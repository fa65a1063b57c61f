package com.zalvono.syphotobackup.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored backup queue, read and written as BackupQueueTable tasks.
 */
@Dao
public abstract class BackupQueueDao {

    /**
     * The queued tasks in the order they were queued.
     */
    public List<BackupQueueTable> getBackupQueue() {
        List<BackupQueueTable> tasks = new ArrayList<>();
        for (BackupQueueEntity entity : queryAll()) {
            tasks.add(entity.toTask());
        }
        return tasks;
    }

    /**
     * Appends the tasks in list order. A task already stored (same source and row id) is
     * replaced.
     */
    public void insertBackupQueue(List<BackupQueueTable> list) {
        List<BackupQueueEntity> entities = new ArrayList<>();
        for (BackupQueueTable task : list) {
            entities.add(BackupQueueEntity.fromTask(task));
        }
        insertAll(entities);
    }

    public void removeBackupQueueTable(BackupQueueTable task) {
        delete(task.getSource().toLong(), task.getDbId());
    }

    @Query("DELETE FROM backup_queue")
    public abstract void clearBackupQueueTable();

    @Query("SELECT * FROM backup_queue ORDER BY queueOrder ASC")
    abstract List<BackupQueueEntity> queryAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insertAll(List<BackupQueueEntity> entities);

    @Query("DELETE FROM backup_queue WHERE source = :source AND dbId = :dbId")
    abstract void delete(long source, long dbId);
}
