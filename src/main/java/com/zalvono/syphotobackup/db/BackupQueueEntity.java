package com.zalvono.syphotobackup.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.zalvono.syphotobackup.item.MediaStoreSource;

/**
 * The stored form of a BackupQueueTable, one row per queued media file. queueOrder keeps the
 * order the tasks were queued in; a task is unique by source and MediaStore row id, as
 * BackupQueueTable.equals is.
 */
@Entity(tableName = "backup_queue", indices = {@Index(value = {"source", "dbId"}, unique = true)})
public class BackupQueueEntity {

    @PrimaryKey(autoGenerate = true)
    public long queueOrder;

    @NonNull
    public String path = "";

    @NonNull
    public String fileName = "";

    /**
     * MediaStoreSource.toLong of the task's source.
     */
    public long source;

    public long dbId;

    static BackupQueueEntity fromTask(BackupQueueTable task) {
        BackupQueueEntity entity = new BackupQueueEntity();
        entity.path = task.getPath();
        entity.fileName = task.getFileName();
        entity.source = task.getSource().toLong();
        entity.dbId = task.getDbId();
        return entity;
    }

    BackupQueueTable toTask() {
        return new BackupQueueTable(path, fileName, MediaStoreSource.fromLong(source), dbId);
    }
}
