/*
 * Implements the BackupDbManager callbacks for the backup engine by passing them to
 * BackupRecordsUtil. Path arguments are usually turned into media paths with toMediaPath() before
 * the record lookup. listAllUploadedFilePath passes records through without any path conversion.
 * markPhotoDeleted first resolves a media Uri to a file, and the record is updated by that file's
 * path.
 */
package com.zalvono.DSfile.photobackup

import android.net.Uri
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.synofile.SAFUtils
import com.zalvono.syphotobackup.core.BackupDbManager
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.item.SkippedFilesItem

class PBDBManager : BackupDbManager() {
    override fun insertSkippedFile(uri: String, filePath: String, type: SkippedFilesItem.SkippedType) {

    }

    override fun queryMaxAddedTime(source: MediaStoreSource, path: String): Long {
        return BackupRecordsUtil.queryMaxAddedTime(source, path.toMediaPath())
    }

    override fun queryMaxModifiedTime(source: MediaStoreSource, path: String): Long {
        return BackupRecordsUtil.queryMaxModifiedTime(source, path.toMediaPath())
    }

    override fun queryMaxTakenTime(source: MediaStoreSource, path: String): Long {
        return BackupRecordsUtil.queryMaxTakenTime(source, path.toMediaPath())
    }

    override fun queryMaxUploadedTime(path: String): Long {
        return BackupRecordsUtil.queryMaxUploadTime(path.toMediaPath())
    }

    override fun clearSkippedFilesRecord() {

    }

    /**
     * Stores a placeholder record for the source and media path through
     * BackupRecordsUtil.addFakeEntry.
     */
    override fun insertCurrentFakeBackupRecord(source: MediaStoreSource, path: String) {
        BackupRecordsUtil.addFakeEntry(source, path.toMediaPath())
    }

    override fun listAllUploadedFilePath(): List<BackupRecordItem> {
        return BackupRecordsUtil.listAllUploadedFilePath()
    }

    override fun listSkippedFilesList(): List<SkippedFilesItem> {
        return emptyList()
    }

    /**
     * The path is normalized with toMediaPath() before the lookup, so callers may pass the path in
     * its raw form.
     */
    override fun queryBackupRecordByPath(backupRecordPath: String): BackupRecordItem? {
        return BackupRecordsUtil.queryBackupRecordByPath(backupRecordPath.toMediaPath())
    }

    override fun queryMD5Exist(md5: String, backupRecordPath: String): Boolean {
        return BackupRecordsUtil.queryMD5Exist(md5)
    }

    override fun clearBackupRecord(path: String) {
        BackupRecordsUtil.clearBackupRecord(path.toMediaPath())
    }

    override fun insertBackupRecord(record: BackupRecordItem) {
        BackupRecordsUtil.addEntry(record)
    }

    override fun markPhotoDeleted(uri: Uri, isDeleted: Boolean) {
        // If SAFUtils cannot map the Uri to a file, the call returns null and no record is
        // changed.
        SAFUtils.getFileFromMediaUri(
                SynoContextProvider.get(),
                uri
        )?.let { BackupRecordsUtil.markPhotoDeleted(it.path, isDeleted) }
    }
}
