/*
 * Models one media item's backup state: where it lives, which MediaStore row and collection it
 * comes from, its added, taken and modified times, and whether it has been uploaded or cleaned.
 * The two factories build it either from a pending queue task or from a stored record row. The
 * derived properties turn those stored fields into a content URI and a millisecond timestamp.
 */
package com.zalvono.syphotobackup.item

import android.content.ContentUris
import android.content.Context
import android.net.Uri

import com.zalvono.syphotobackup.core.impl.db.BackupRecordTable
import com.zalvono.syphotobackup.db.BackupQueueTable

data class BackupRecordItem @JvmOverloads constructor(
    var path: String,
    var dbId: Long,
    var dataSource: String?,
    var addedTime: Long,
    var takenTime: Long,
    var modifiedTime: Long,
    var uploadTime: Long,
    var dbType: Long,
    var hadBeenCleaned: Boolean,
    var uploaded: Boolean,
    var md5: String = "NOT_SUPPORT_MD5"
) {
    /**
     * Appends dbId to the collection URI that MediaStoreSource.fromLong picks for dbType, so both
     * fields must come from the same source row.
     */
    val mediaStoreUri: Uri
        get() = ContentUris.withAppendedId(MediaStoreSource.fromLong(dbType).uri, dbId)

    /**
     * Only a negative modifiedTime falls back, so zero is kept. For example, modifiedTime = -1 and
     * addedTime = 1234 gives 1234 * 1000 = 1234000.
     */
    val fileModifiedTimeStamp: Long
        // modified time is chosen firstly, if not added time
        get() = ((if (modifiedTime < 0) addedTime else modifiedTime) * 1000)

    companion object {
        // Reads the three times from the task through getATMTime. dataSource is set to an empty
        // string and hadBeenCleaned to false, and uploadTime is the moment this runs.
        internal fun getFromTask(context: Context, task: BackupQueueTable, isUploaded: Boolean, md5: String): BackupRecordItem {
            val atmTime = task.getATMTime(context)
            return BackupRecordItem(
                task.backupRecordPath,
                task.dbId,
                "",
                atmTime.addedTime,
                atmTime.takenTime,
                atmTime.modifiedTime,
                System.currentTimeMillis(),
                task.source.toLong(),
                false,
                isUploaded,
                md5
            )
        }

        // Copies every column of the record row except uploadTime, which is set to the current
        // wall-clock time.
        internal fun getFromRecordTable(recordTable: BackupRecordTable): BackupRecordItem {
            return BackupRecordItem(
                recordTable.path,
                recordTable.dbId,
                recordTable.dataSource,
                recordTable.addedTime,
                recordTable.takenTime,
                recordTable.modifiedTime,
                System.currentTimeMillis(),
                recordTable.dbType,
                recordTable.hadBeenCleaned,
                recordTable.uploaded,
                recordTable.md5
            )
        }
    }
}
