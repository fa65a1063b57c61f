/*
 * Maps each BackupDbManager operation onto DAO calls for the backup-record and skipped-files
 * tables, converting library items to table rows on the way in and back on the way out. Every call
 * fetches its DAO afresh from BackupRecordDbHelper, so this class keeps no state of its own.
 * Uri-based calls split the URI into its media-store source and its numeric id. The skipped-files
 * methods also update the has-skipped-files flag in backupSettings, so the flag changes whenever
 * the table is written or cleared here.
 */
package com.zalvono.syphotobackup.core.impl

import android.content.ContentUris
import android.net.Uri

import com.zalvono.syphotobackup.core.BackupDbManager
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.core.impl.db.BackupRecordDbHelper
import com.zalvono.syphotobackup.core.impl.db.BackupRecordTable
import com.zalvono.syphotobackup.core.impl.db.SkippedFilesTable
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.item.SkippedFilesItem

// Row ids are queried in chunks of this size
private const val DB_QUERY_LIMIT = 200

open class DefaultBackupDbManager : BackupDbManager() {
    /**
     * The record is found by the source derived from the URI plus the id parsed from its last path
     * segment; parseId throws if that segment is not a number.
     */
    override fun markPhotoDeleted(uri: Uri, isDeleted: Boolean) {
        BackupRecordDbHelper.getBackupRecordDao().markPhotoDeleted(
            MediaStoreSource.fromUri(uri).toLong(),
            ContentUris.parseId(uri),
            isDeleted)
    }

    override fun queryMaxAddedTime(source: MediaStoreSource, path: String) =
        BackupRecordDbHelper.getBackupRecordDao().queryMaxAddedTime(source.toLong(), path)

    override fun queryMaxTakenTime(source: MediaStoreSource, path: String) =
        BackupRecordDbHelper.getBackupRecordDao().queryMaxTakenTime(source.toLong(), path)

    override fun queryMaxModifiedTime(source: MediaStoreSource, path: String) =
        BackupRecordDbHelper.getBackupRecordDao().queryMaxModifiedTime(source.toLong(), path)

    override fun queryMaxUploadedTime(path: String) =
        BackupRecordDbHelper.getBackupRecordDao().queryMaxUploadTime(path)

    /**
     * A match is any non-empty result for this md5 within the given backup-record path.
     */
    override fun queryMD5Exist(md5: String, backupRecordPath: String) =
        BackupRecordDbHelper.getBackupRecordDao().queryMD5Exist(md5, backupRecordPath).isNotEmpty()

    override fun insertBackupRecord(record: BackupRecordItem) =
        BackupRecordDbHelper.getBackupRecordDao().insert(BackupRecordTable.getFromLibItem(record))

    override fun insertCurrentFakeBackupRecord(source: MediaStoreSource, path: String) =
        BackupRecordDbHelper.getBackupRecordDao().insert(BackupRecordTable.getCurrentFake(source, path))

    override fun queryBackupRecordByPath(backupRecordPath: String) =
        BackupRecordDbHelper.getBackupRecordDao().queryPathList(backupRecordPath).run {
            // Only the first returned row is converted, and an empty result gives null instead of
            // throwing.
            if (isNotEmpty()) BackupRecordItem.getFromRecordTable(get(0))
            else null
        }

    override fun clearBackupRecord(path: String) {
        BackupRecordDbHelper.getBackupRecordDao().removeByPath(path)
    }

    /**
     * Row ids are fetched first, then rows are loaded at most DB_QUERY_LIMIT ids per query; for
     * example, 450 ids make three queries of 200, 200 and 50 ids, and their results are joined in
     * the order of the id list.
     */
    override fun listAllUploadedFilePath() = BackupRecordDbHelper.getBackupRecordDao().listAllUploadedRowIds()
        .chunked(DB_QUERY_LIMIT)
        .map { rowIds ->
            BackupRecordDbHelper.getBackupRecordDao().listUploadedItemByRowIds(rowIds).map { it.toLibItem() }
        }.fold(mutableListOf<BackupRecordItem>()) { accumulator, record ->
            accumulator += record
            // The fold must return the same accumulator so that every chunk's items land in one
            // list.
            accumulator
        }

    override fun queryCountOfAllUploadedRecord() =
        BackupRecordDbHelper.getBackupRecordDao().queryCountOfAllUploaded()

    override fun listSkippedFilesList() =
        BackupRecordDbHelper.getSkippedFilesDao().queryAll().map { it.toLibItem() }

    override fun insertSkippedFile(uri: String, filePath: String, type: SkippedFilesItem.SkippedType) {
        BackupRecordDbHelper.getSkippedFilesDao().insert(SkippedFilesTable(uri, filePath, type.id))
        // The flag is set on every insert and stays true until clearSkippedFilesRecord empties the
        // table and resets it.
        SyPhotoBackup.backupSettings.setHasSkippedFiles(true)
    }

    override fun clearSkippedFilesRecord() {
        BackupRecordDbHelper.getSkippedFilesDao().removeAll()
        // The flag is reset only after the rows are removed, so both end up empty together.
        SyPhotoBackup.backupSettings.setHasSkippedFiles(false)
    }
}
