/*
 * Defines storage for backup records, skipped files and the latest media-store times already
 * handled for each source and record path. Subclasses provide the persistence, and BackupExecutor
 * writes records and checks for duplicates through this class.
 */
package com.zalvono.syphotobackup.core

import android.net.Uri
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.item.SkippedFilesItem

abstract class BackupDbManager {

    abstract fun insertBackupRecord(record: BackupRecordItem)

    abstract fun insertCurrentFakeBackupRecord(source: MediaStoreSource, path: String)

    abstract fun insertSkippedFile(uri: String, filePath: String, type: SkippedFilesItem.SkippedType)

    abstract fun listAllUploadedFilePath(): List<BackupRecordItem>

    /**
     * The default loads every uploaded record only to count them; a subclass can override it with
     * a cheaper count.
     */
    open fun queryCountOfAllUploadedRecord(): Int {
        return listAllUploadedFilePath().size
    }

    abstract fun listSkippedFilesList(): List<SkippedFilesItem>

    abstract fun markPhotoDeleted(uri: Uri, isDeleted: Boolean)

    abstract fun clearBackupRecord(path: String)

    abstract fun clearSkippedFilesRecord()

    abstract fun queryBackupRecordByPath(backupRecordPath: String): BackupRecordItem?

    abstract fun queryMaxModifiedTime(source: MediaStoreSource, path: String): Long

    abstract fun queryMaxAddedTime(source: MediaStoreSource, path: String): Long

    abstract fun queryMaxTakenTime(source: MediaStoreSource, path: String): Long

    abstract fun queryMaxUploadedTime(path: String): Long

    /**
     * The default reports no match, so BackupExecutor never treats a file as a duplicate unless a
     * subclass overrides this.
     */
    open fun queryMD5Exist(md5: String, backupRecordPath: String): Boolean {
        return false
    }
}
