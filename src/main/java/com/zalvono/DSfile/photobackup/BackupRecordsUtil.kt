/*
 * Keeps a local SQLite table named MD5LIST that records backed-up media files, with their absolute
 * path, added, taken, modified and upload times, a sampled MD5, a source type and cleaned and
 * uploaded flags. One database handle opened when the object is first used serves every method.
 * addEntry and addFakeEntry write rows, and the query helpers read them back: the latest time
 * under a path prefix, whether an uploaded hash exists, or rows turned into BackupRecordItem.
 * getDownloadedFileList reads completed downloads from the background task service instead of the
 * database.
 */
package com.zalvono.DSfile.photobackup

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.zalvono.DSfile.BackgroundTaskService
import com.zalvono.DSfile.app.App
import com.zalvono.DSfile.item.transfer.TransferItem
import com.zalvono.DSfile.util.SynoLog
import com.zalvono.syphotobackup.core.MediaPathHelper
import com.zalvono.syphotobackup.core.impl.db.BackupRecordTable
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.item.SkippedFilesItem
import com.zalvono.syphotobackup.util.MD5Utils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.NoSuchAlgorithmException

/**
 * A singleton, so every caller shares the one writable handle held in mDB.
 */
object BackupRecordsUtil {

    private val LOG_TAG = BackupRecordsUtil::class.java.simpleName
    private lateinit var mDB: SQLiteDatabase

    init {
        try {
            mDB = BackupRecordDBHelper(App.getContext()).writableDatabase
        } catch (e: SQLiteException) {
            SynoLog.e(LOG_TAG, "Opening the database failed")
        }

    }

    /**
     * Passing null columns selects every column. The caller owns the returned cursor, and each
     * caller here closes it with use.
     */
    private fun doQuery(db: SQLiteDatabase, columns: Array<String>?, selection: String, selectionArgs: Array<String>): Cursor {
        return db.query("MD5LIST", columns, selection, selectionArgs, null, null, null)
    }

    /**
     * Copies the record returned by BackupRecordTable.getCurrentFake for this source and path,
     * sets its upload time to now and stores it through addEntry.
     */
    fun addFakeEntry(source: MediaStoreSource, path: String): Boolean {
        val currentFake = BackupRecordTable.getCurrentFake(source, path)
        val item = BackupRecordItem(
            currentFake.path,
            currentFake.dbId,
            currentFake.dataSource,
            currentFake.addedTime,
            currentFake.takenTime,
            currentFake.modifiedTime,
            System.currentTimeMillis(),
            currentFake.dbType,
            currentFake.hadBeenCleaned,
            currentFake.uploaded,
            currentFake.md5)
        return addEntry(item)
    }

    /**
     * Stores one record and returns true when replace yields a row id of 1 or more. replace
     * returns -1 on failure.
     */
    fun addEntry(item: BackupRecordItem): Boolean {
        val uploadTime = System.currentTimeMillis()

        val mediaPathHelper = MediaPathHelper.fromCustomizedPath(item.path)

        val values = ContentValues()
        var md5 = item.md5
        val file = File(mediaPathHelper.getAbsolutePath())

        // A real file is hashed again from disk. An item marked FAKE_MD5 keeps that marker. If
        // hashing throws, the error is logged and the item's own md5 is stored.
        if (md5 != "FAKE_MD5") {
            try {
                FileInputStream(file).use { `in` -> md5 = readFileMD5(`in`, file.length()) }
            } catch (e: Exception) {
                SynoLog.e(LOG_TAG, "Failed to calculate MD5 for file: " + file.absolutePath, e)
            }

        }

        // The absolute path resolved from the item's customized path is stored, not item.path
        // itself.
        values.put("_path", mediaPathHelper.getAbsolutePath())
        values.put("_added_time", item.addedTime)
        values.put("_taken_time", item.takenTime)
        values.put("_modified_time", item.modifiedTime)
        // The upload time is this call's clock reading, not any time carried by the item.
        values.put("_upload_time", uploadTime)
        values.put("_md5", md5)
        values.put("_db_type", item.dbType)
        // Add a record in db, set hadBeenCleaned to 0 if it is a new file
        values.put("_had_been_cleaned", BackupDBConstants.BOOL_FALSE)
        values.put("_uploaded", if (item.uploaded) BackupDBConstants.BOOL_TRUE else BackupDBConstants.BOOL_FALSE)

        // replace inserts the row, or replaces a row that conflicts with the table's constraints.
        return mDB.replace("MD5LIST", null, values) >= 1
    }

    /**
     * Returns the largest added time among records of this source whose path starts with path, or
     * 0 when none match.
     */
    fun queryMaxAddedTime(source: MediaStoreSource, path: String): Long {
        val max = queryMaxLongOfColumnWithPath(
            "_added_time", path, source)
        return if (max == -1L) 0 else max
    }

    fun queryMaxTakenTime(source: MediaStoreSource, path: String): Long {
        val max = queryMaxLongOfColumnWithPath(
            "_taken_time", path, source)
        return if (max == -1L) 0 else max
    }

    fun queryMaxModifiedTime(source: MediaStoreSource, path: String): Long {
        val max = queryMaxLongOfColumnWithPath(
            "_modified_time", path, source)
        return if (max == -1L) 0 else max
    }

    /**
     * Unlike the other max queries, no source filter is applied, so records of every type count.
     */
    fun queryMaxUploadTime(path: String): Long {
        val max = queryMaxLongOfColumnWithPath(
            "_upload_time", path)
        return if (max == -1L) 0 else max
    }

    /**
     * Hashes a sample rather than the whole file. For a 1,000,000-byte file, range is 204,800, so
     * 397,600 bytes are skipped and the next 204,800 are read. A 1,000-byte file is read whole.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun readFileMD5(inputStream: InputStream, length: Long): String {
        // Hash at most 200K taken from the middle of the file
        val range = 200 * 1024

        var bytesToSkip: Long = 0
        var bytesToRead = range
        if (length > range) {
            bytesToSkip = (length - range) / 2
        } else {
            bytesToRead = length.toInt()
        }

        val buf = ByteArray(bytesToRead)
        inputStream.skip(bytesToSkip)
        // Reads repeat until the buffer is full or the stream ends.
        var bytesRead = 0
        // If the stream ends early, the rest of buf stays zero and is hashed as well.
        while (bytesRead < bytesToRead) {
            val n = inputStream.read(buf, bytesRead, bytesToRead - bytesRead)
            if (n < 0) break
            bytesRead += n
        }

        // The bytes are decoded to a String with the default charset, and the MD5 is taken of that
        // string.
        val str = String(buf)
        return MD5Utils.getMD5Code(str)
    }

    /**
     * True when any record with this hash is still present and uploaded. Because the stored hash
     * is upper-cased before comparing, it matches only when md5 is passed in upper case.
     */
    fun queryMD5Exist(md5: String): Boolean {
        val selection = String.format("upper(%s)=? AND %s=? AND %s=?",
            "_md5",
            "_had_been_cleaned",
            "_uploaded")

        val selectionArgs = arrayOf(md5, "0", "1")

        doQuery(mDB, null, selection, selectionArgs).use { cursor -> return cursor.count != 0 }
    }

    /**
     * Scans every matching row and keeps the largest value of column. Rows are filtered by
     * _db_type only when source is given.
     */
    private fun queryMaxLongOfColumnWithPath(
        column: String, path: String, source: MediaStoreSource? = null): Long {
        val columns = arrayOf(column)
        val selection: String
        // The path is a LIKE prefix, so records under that path also match. Any \, % or _ in it
        // is escaped so it matches only itself.
        val pattern = path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        var selectionArgs: Array<String> = arrayOf(pattern)
        if (null != source) {
            selection = "_db_type=? AND _path LIKE ? ESCAPE '\\'"

            selectionArgs = arrayOf(source.toLong().toString(), pattern)
        } else {
            selection = "_path LIKE ? ESCAPE '\\'"
        }

        // Starting at 0 means an empty result, or only negative values, yields 0.
        var maxLong: Long = 0
        doQuery(mDB, columns, selection, selectionArgs).use { cursor ->
            val index = cursor.getColumnIndex(column)
            // getColumnIndex gives -1 when the column is absent, and then 0 is returned.
            if (-1 != index) {
                if (cursor.moveToFirst()) {
                    do {
                        val tmp = cursor.getLong(index)
                        maxLong = if (tmp > maxLong) tmp else maxLong
                    } while (cursor.moveToNext())
                }
            }
            return maxLong
        }
    }

    /**
     * Builds an item from the cursor's current row by matching column names. Missing columns keep
     * the defaults above. dbId is set to -1 and dataSource to "" because the table has neither.
     */
    private fun toBackupRecordItem(cursor: Cursor): BackupRecordItem? {
        val columnNum = cursor.columnCount
        var path = ""
        var addedTime: Long = 0
        var takenTime: Long = 0
        var modifiedTime: Long = 0
        var uploadTime: Long = 0
        var dbType: Long = 0
        var hadBeenCleaned = false
        var uploaded = false
        var md5 = "FAKE_MD5"
        for (i in 0 until columnNum) {
            val colName = cursor.getColumnName(i) ?: continue
            when (colName) {
                "_path" -> path = cursor.getString(i)
                "_added_time" -> addedTime = cursor.getLong(i)
                "_taken_time" -> takenTime = cursor.getLong(i)
                "_modified_time" -> modifiedTime = cursor.getLong(i)
                "_upload_time" -> uploadTime = cursor.getLong(i)
                "_db_type" -> dbType = cursor.getLong(i)
                "_had_been_cleaned" -> hadBeenCleaned = cursor.getInt(i) == BackupDBConstants.BOOL_TRUE
                "_uploaded" -> uploaded = cursor.getInt(i) == BackupDBConstants.BOOL_TRUE
                "_md5" -> md5 = cursor.getString(i)
            }
        }

        // Rows whose hash is FAKE_MD5, or that have no _md5 column, are left out as null.
        if (md5 == "FAKE_MD5") {
            return null
        }

        return BackupRecordItem(path,
            -1,
            "",
            addedTime,
            takenTime,
            modifiedTime,
            uploadTime,
            dbType,
            hadBeenCleaned,
            uploaded,
            md5)
    }

    /**
     * Lists every record that is uploaded and not cleaned. Fake-hash rows are dropped by
     * toBackupRecordItem.
     */
    fun listAllUploadedFilePath(): List<BackupRecordItem> {
        val selection = String.format("%s=? AND %s=?",
            "_had_been_cleaned",
            "_uploaded")
        val selectionArgs = arrayOf("0", "1")

        doQuery(mDB, null, selection, selectionArgs).use { cursor ->
            val items = ArrayList<BackupRecordItem>()
            if (cursor.moveToFirst()) {
                do {
                    val item = toBackupRecordItem(cursor)
                    if (null != item) {
                        items.add(item)
                    }
                } while (cursor.moveToNext())
            }
            return items
        }
    }

    /**
     * Sets the cleaned flag on the rows whose path equals path exactly. If none match, nothing
     * changes.
     */
    fun markPhotoDeleted(path: String, isDeleted: Boolean) {
        val data = ContentValues()
        data.put("_had_been_cleaned", if (isDeleted) BackupDBConstants.BOOL_TRUE else BackupDBConstants.BOOL_FALSE)
        val where = "_path=?"
        val selectionArgs = arrayOf(path)
        mDB.update("MD5LIST", data, where, selectionArgs)
    }

    /**
     * Deletes every row whose path LIKE-matches path followed by %, so records below that path go
     * too.
     */
    fun clearBackupRecord(path: String) {
        val selectionArgs = arrayOf("$path%")
        mDB.delete("MD5LIST", "_path like ?", selectionArgs)
    }

    fun queryBackupRecordByPath(path: String): BackupRecordItem? {
        val selection = String.format("%s=?", "_path")
        val selectionArgs = arrayOf(path)

        // Only the first matching row is returned, and it is null for a fake hash.
        doQuery(mDB, null, selection, selectionArgs).use { cursor -> return if (!cursor.moveToFirst()) null else toBackupRecordItem(cursor) }
    }

    /**
     * A plain equality match, so unlike queryMD5Exist the case of the hash must match the stored
     * value.
     */
    fun queryBackupRecordByMD5(md5: String): BackupRecordItem? {
        val selection = String.format("%s=?", "_md5")
        val selectionArgs = arrayOf(md5)

        doQuery(mDB, null, selection, selectionArgs).use { cursor -> return if (!cursor.moveToFirst()) null else toBackupRecordItem(cursor) }
    }

    /**
     * Returns an empty list when no service instance exists.
     */
    fun getDownloadedFileList(): List<SkippedFilesItem> {

        return BackgroundTaskService.getInstance()?.run {
            sendLoadTransferMessage()
            // This return exits getDownloadedFileList directly, giving each successful download's
            // destination as a CORRUPTED_FILE entry.
            return transferList.filter { item ->
                (item.taskStatus == TransferItem.TaskStatus.SUCCEED && item.actionType == TransferItem.ActionType.DOWNLOAD)
            }.map { item ->
                SkippedFilesItem(path = item.dst, type = SkippedFilesItem.SkippedType.CORRUPTED_FILE)
            }
        } ?: listOf()
    }
}
