/*
 * Represents one queued media file, identified by its MediaStore source and row id. The content
 * URI is built from those two values. getATMTime queries that row's added, taken and modified
 * columns and passes them to MediaTimeUtils. Equality ignores path and fileName.
 */
package com.zalvono.syphotobackup.db

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import com.zalvono.syphotobackup.item.FileATMTime
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.util.MediaTimeUtils

data class BackupQueueTable(
    var path: String,
    var fileName: String,
    var source: MediaStoreSource,
    var dbId: Long,
) {
    companion object {
        inline fun get(path: String, fileName: String, source: MediaStoreSource, dbId: Long) = BackupQueueTable(path, fileName, source, dbId)
    }

    /**
     * Appends dbId to the source's collection URI; for example, dbId 42 gives the source URI
     * followed by "/42".
     */
    val uri: Uri
        get() = ContentUris.withAppendedId(source.uri, dbId)

    /**
     * No separator is inserted, so a path of "DCIM/Camera/" and a fileName of "a.jpg" give
     * "DCIM/Camera/a.jpg".
     */
    val backupRecordPath: String
        get() = path + fileName

    /**
     * If the query returns null or finds no row, the result is a FileATMTime whose fields are all
     * -1.
     */
    fun getATMTime(context: Context) = with(source.mediaStoreDateTakenColumnName.let { takenCN ->
        context.contentResolver.query(
            source.uri,
            arrayOf(MediaStore.Files.FileColumns.DATE_ADDED, takenCN, MediaStore.Files.FileColumns.DATE_MODIFIED), "${MediaStore.Files.FileColumns._ID}=?",
            arrayOf(dbId.toString()),
            "${MediaStore.Files.FileColumns.DATE_ADDED} ASC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                MediaTimeUtils.getFileATMTime(
                    context,
                    uri,
                    cursor getLongValueIn MediaStore.Files.FileColumns.DATE_ADDED,
                    cursor getLongValueIn takenCN,
                    cursor getLongValueIn MediaStore.Files.FileColumns.DATE_MODIFIED
                )
            } else null
        }
    }) {
        return@with this ?: FileATMTime()
    }

    /**
     * A column missing from the cursor yields -1L, the same value FileATMTime uses for an unknown
     * time.
     */
    private infix fun Cursor.getLongValueIn(sysColName: String) = with(getColumnIndex(sysColName)) {
        return@with if (this >= 0) getLong(this) else -1L
    }

    /**
     * The sources are compared by reference (===), and only source and dbId count. This matches
     * hashCode, so entries in hashed collections stay consistent.
     */
    override fun equals(other: Any?) = other is BackupQueueTable && source === other.source && dbId == other.dbId
    override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + dbId.hashCode()
        return result
    }
}
