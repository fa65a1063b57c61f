package com.zalvono.syphotobackup.core.impl.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.zalvono.syphotobackup.item.BackupRecordItem;
import com.zalvono.syphotobackup.item.MediaStoreSource;
import com.zalvono.syphotobackup.util.MD5Utils;

/**
 * One backup record: a media file that was handled by the backup, uploaded or not. path is the
 * backup record path (folder path plus file name); a record is unique by path and source (dbType).
 * Times are as MediaStore gives them: added and modified in seconds, taken and upload time in
 * milliseconds.
 */
@Entity(tableName = "backup_record", primaryKeys = {"path", "dbType"})
public class BackupRecordTable {

    @NonNull
    public String path = "";

    /**
     * The MediaStore row id, -1 when unknown.
     */
    public long dbId;

    public String dataSource;

    public long addedTime;

    public long takenTime;

    public long modifiedTime;

    public long uploadTime;

    /**
     * MediaStoreSource.toLong of the file's source.
     */
    public long dbType;

    /**
     * True once the file was deleted from the device to release space.
     */
    public boolean hadBeenCleaned;

    public boolean uploaded;

    @NonNull
    public String md5 = MD5Utils.NOT_SUPPORT_MD5;

    public static BackupRecordTable getFromLibItem(BackupRecordItem item) {
        BackupRecordTable table = new BackupRecordTable();
        table.path = item.getPath();
        table.dbId = item.getDbId();
        table.dataSource = item.getDataSource();
        table.addedTime = item.getAddedTime();
        table.takenTime = item.getTakenTime();
        table.modifiedTime = item.getModifiedTime();
        table.uploadTime = item.getUploadTime();
        table.dbType = item.getDbType();
        table.hadBeenCleaned = item.getHadBeenCleaned();
        table.uploaded = item.getUploaded();
        table.md5 = item.getMd5();
        return table;
    }

    /**
     * A placeholder record stamped with the current time, not an uploaded file. Stored for a
     * folder when backup starts "from now": the newest-time queries then return now, so only media
     * added later is queued. Its md5 is FAKE_MD5.
     */
    public static BackupRecordTable getCurrentFake(MediaStoreSource source, String path) {
        long now = System.currentTimeMillis();
        BackupRecordTable table = new BackupRecordTable();
        table.path = path;
        table.dbId = -1;
        table.dataSource = "";
        table.addedTime = now / 1000;
        table.takenTime = now;
        table.modifiedTime = now / 1000;
        table.uploadTime = now;
        table.dbType = source.toLong();
        table.hadBeenCleaned = false;
        table.uploaded = false;
        table.md5 = MD5Utils.FAKE_MD5;
        return table;
    }

    public BackupRecordItem toLibItem() {
        return new BackupRecordItem(path, dbId, dataSource, addedTime, takenTime, modifiedTime,
                uploadTime, dbType, hadBeenCleaned, uploaded, md5);
    }
}
