package com.zalvono.syphotobackup.core.impl.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.zalvono.syphotobackup.item.SkippedFilesItem;

/**
 * A file the backup skipped: its content URI, its backup record path and why
 * (SkippedFilesItem.SkippedType id).
 */
@Entity(tableName = "skipped_files")
public class SkippedFilesTable {

    @PrimaryKey(autoGenerate = true)
    public long id;

    @NonNull
    public String uri;

    @NonNull
    public String path;

    public int type;

    public SkippedFilesTable(@NonNull String uri, @NonNull String path, int type) {
        this.uri = uri;
        this.path = path;
        this.type = type;
    }

    public SkippedFilesItem toLibItem() {
        return SkippedFilesItem.fromDb(uri, path, type);
    }
}
