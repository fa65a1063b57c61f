/*
 * Describes one queued file for upload: its request body, source path, modification time in
 * milliseconds and the name it is uploaded under. The name is settled once in init from the task's
 * file name and time info, either kept from the original or built from the added time.
 * generateThumbnail reuses that base name and extension with a new stream from the body.
 */
package com.zalvono.DSfile.photobackup

import android.content.Context
import com.zalvono.DSfile.util.SynoLog
import com.zalvono.syphotobackup.db.BackupQueueTable
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class BackupItem constructor(private val context: Context, backupTask: BackupQueueTable, listener: BackupFileBody.OnProgressChangeListener) {
    companion object {
        private const val LOG_TAG = "BackupItem"
    }

    val backupBody = BackupFileBody(context, backupTask, listener)
    val sourcePath: String
    val modifiedTime: Long
    private val mBaseName: String
    private val mExt: String

    init {
        sourcePath = backupTask.path
        val timeInfo = backupTask.getATMTime(context)
        val fileName = backupTask.fileName
        // Both times are multiplied by 1000 into milliseconds before formatting.
        val timeInMillis = timeInfo.modifiedTime * 1000L
        val takenTimeInMillis = timeInfo.addedTime * 1000L
        var baseName = if (PBConfig.keepOrigName) {
            File(fileName).nameWithoutExtension
        } else {
            "IMG_" + PhotoBackupUtils.formatDateTime(takenTimeInMillis)
        }
        // A file name such as ".jpg" has an empty base name, so this falls back to the modified
        // time, not the added time.
        if (baseName.isEmpty()) {
            baseName = "IMG_" + PhotoBackupUtils.formatDateTime(timeInMillis)
        }
        mBaseName = baseName
        mExt = File(fileName).extension
        modifiedTime = timeInMillis
        SynoLog.i(LOG_TAG, "new BackupItem : ")
        SynoLog.i(LOG_TAG, "baseName = $mBaseName")
        SynoLog.i(LOG_TAG, "ext = $mExt")
        SynoLog.i(LOG_TAG, "modifiedTime = $modifiedTime")
    }

    /**
     * The dot is always added, so an empty extension gives a name ending in ".".
     */
    fun getFullName(): String {
        return "$mBaseName.$mExt"
    }

    fun getFileSize(): Long {
        return backupBody.fileSize
    }

    @Throws(FileNotFoundException::class)
    fun generateThumbnail(): Map<String, File> {
        val inputStream: InputStream = backupBody.getFileInputStream()
        return ThumbnailUtil.createThumbnailMap(context, mBaseName, mExt, inputStream)

    }
}
