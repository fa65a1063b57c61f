package com.zalvono.syphotobackup.core.impl.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Path arguments that select a folder match as a prefix, so records in sub-folders count too.
 * The newest-time queries give 0 when no record matches.
 */
@Dao
public interface BackupRecordDao {

    /**
     * A record with the same path and source replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BackupRecordTable record);

    @Query("UPDATE backup_record SET hadBeenCleaned = :isDeleted WHERE dbType = :dbType AND dbId = :dbId")
    void markPhotoDeleted(long dbType, long dbId, boolean isDeleted);

    @Query("SELECT IFNULL(MAX(addedTime), 0) FROM backup_record WHERE dbType = :dbType AND path LIKE :path || '%'")
    long queryMaxAddedTime(long dbType, String path);

    @Query("SELECT IFNULL(MAX(takenTime), 0) FROM backup_record WHERE dbType = :dbType AND path LIKE :path || '%'")
    long queryMaxTakenTime(long dbType, String path);

    @Query("SELECT IFNULL(MAX(modifiedTime), 0) FROM backup_record WHERE dbType = :dbType AND path LIKE :path || '%'")
    long queryMaxModifiedTime(long dbType, String path);

    @Query("SELECT IFNULL(MAX(uploadTime), 0) FROM backup_record WHERE path LIKE :path || '%'")
    long queryMaxUploadTime(String path);

    /**
     * Uploaded records of this file path with the same MD5.
     */
    @Query("SELECT * FROM backup_record WHERE md5 = :md5 AND path = :backupRecordPath AND uploaded = 1")
    List<BackupRecordTable> queryMD5Exist(String md5, String backupRecordPath);

    @Query("SELECT * FROM backup_record WHERE path = :path")
    List<BackupRecordTable> queryPathList(String path);

    /**
     * Removes the records of a folder.
     */
    @Query("DELETE FROM backup_record WHERE path LIKE :path || '%'")
    void removeByPath(String path);

    /**
     * Row ids of the uploaded files still on the device, in row order.
     */
    @Query("SELECT rowid FROM backup_record WHERE uploaded = 1 AND hadBeenCleaned = 0 ORDER BY rowid ASC")
    List<Long> listAllUploadedRowIds();

    @Query("SELECT * FROM backup_record WHERE rowid IN (:rowIds) ORDER BY rowid ASC")
    List<BackupRecordTable> listUploadedItemByRowIds(List<Long> rowIds);

    @Query("SELECT COUNT(*) FROM backup_record WHERE uploaded = 1 AND hadBeenCleaned = 0")
    int queryCountOfAllUploaded();
}
