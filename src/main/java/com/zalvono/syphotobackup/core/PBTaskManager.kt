/*
 * Builds and hands out the queue of backup upload jobs for MediaStore folders. getUploadJobList
 * selects folder items whose added, taken or modified time is at or after the newest recorded in
 * the backup database. It first collects matching IDs, then re-queries full rows in batches and
 * turns each row into a job via getPhotoBackupTaskFromCursor, which drops rows outside the folder
 * or already backed up. Jobs enter through addJob or mergeJob and leave through poll, which
 * advances indexOfNextTask instead of removing elements; queueSize is the list size minus that
 * index. When poll finds nothing left, clear empties both the list and the backup queue table.
 */
package com.zalvono.syphotobackup.core

import android.database.Cursor
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.zalvono.sylib.util.IOUtils
import com.zalvono.syphotobackup.db.BackupQueueDbHelper
import com.zalvono.syphotobackup.db.BackupQueueTable
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.item.FileATMTime
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.util.FileUtils
import com.zalvono.syphotobackup.util.PBUtils
import com.zalvono.syphotobackup.util.SdkVerUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.math.max

/**
 * Photo backup task manager.
 */
object PBTaskManager {
    /**
     * Holds both handed-out and pending jobs; entries before indexOfNextTask are already handed
     * out. Writers lock on this list.
     */
    private val jobQueue = ArrayList<BackupQueueTable>()
    @JvmStatic
    val remainTasksLiveData = MutableLiveData<Int>()
    /**
     * Reset to 0 only by clear.
     */
    private var indexOfNextTask = 0

    internal fun addJob(newScannedTasks: List<BackupQueueTable>) {
        synchronized(jobQueue) {
            jobQueue.addAll(newScannedTasks)
            remainTasksLiveData.postValue(queueSize)
        }
    }

    internal fun mergeJob(newScannedTasks: List<BackupQueueTable>) {
        synchronized(jobQueue) {
            // merge and remove same record
            for (task in newScannedTasks) {
                // contains also sees already handed-out entries still kept in the list, so a
                // polled task is not re-added until clear runs.
                if (!jobQueue.contains(task)) {
                    jobQueue.add(task)
                }
            }
            remainTasksLiveData.postValue(queueSize)
        }
    }

    @JvmStatic
    fun getUploadJobPreviewSize(path: String, source: MediaStoreSource): Int {
        // The cap is checked before each row is added, so this count can reach PREVIEW_MAX_COUNT +
        // 1, that is 51.
        return getUploadJobList(path, source, PREVIEW_MAX_COUNT).size
    }

    @JvmStatic
    internal fun getUploadJobListForFolder(path: String, source: MediaStoreSource): List<BackupQueueTable> {
        return getUploadJobList(path, source)
    }

    // need to sync with getPhotoBackupTaskFromCursor & general PBTaskScanner.scan condition
    private fun queryMaxATMTime(path: String, source: MediaStoreSource): FileATMTime {
        val maxAddTime = SyPhotoBackup.backupDbManager.queryMaxAddedTime(source, path)
        val maxModifiedTime = SyPhotoBackup.backupDbManager.queryMaxModifiedTime(source, path)
        val maxTakenTime = SyPhotoBackup.backupDbManager.queryMaxTakenTime(source, path)
        // A negative result becomes 0, so that bound then admits every non-negative timestamp.
        return FileATMTime(max(maxAddTime, 0), max(maxTakenTime, 0), max(maxModifiedTime, 0))
    }

    private fun computeUploadJobQueryParameters(path: String, source: MediaStoreSource, maxATMTime: FileATMTime): UploadJobQueryParameters {
        val pathColumnName = PBUtils.getPathColumnName()
        val mediaStoreDateTakenColumnName = source.getMediaStoreDateTakenColumnName()
        val projection = if (SdkVerUtils.isSdk29()) {
            arrayOf(
                    MediaStore.MediaColumns._ID, pathColumnName, MediaStore.MediaColumns.DISPLAY_NAME, "_data",
                    "volume_name", "date_added", mediaStoreDateTakenColumnName, "date_modified")
        } else {
            arrayOf(
                    MediaStore.MediaColumns._ID, pathColumnName, MediaStore.MediaColumns.DISPLAY_NAME,
                    "date_added", mediaStoreDateTakenColumnName, "date_modified")
        }

        // The bounds use >= so items sharing the newest recorded time are fetched again;
        // getPhotoBackupTaskFromCursor settles those by MD5. Only the path goes through a bound
        // argument.
        var selection = StringBuffer("( date_added >= ${maxATMTime.addedTime} OR " +
                "$mediaStoreDateTakenColumnName >= ${maxATMTime.takenTime} OR " +
                "date_modified >= ${maxATMTime.modifiedTime} ) AND ${MediaStore.MediaColumns.SIZE} > 0 AND $pathColumnName LIKE ? ")
        Log.d(LOG_TAG, "where = $selection")

        val selectionArgs: MutableList<String> = ArrayList()
        // The trailing % makes this a prefix match, so subfolders match too;
        // getPhotoBackupTaskFromCursor removes them later.
        if (path.contains(":")) {
            // Customized format : [MediaStore volume]:[MediaStore path]
            val mediaPathHelper: MediaPathHelper = MediaPathHelper.fromCustomizedPath(path)
            selectionArgs.add(mediaPathHelper.getMediaStorePath() + "%")
            if (SdkVerUtils.isSdk29()) {
                selection.append("AND volume_name = ? ")
                selectionArgs.add(mediaPathHelper.getVolumeName())
            }
        } else {
            // MediaStore path
            selectionArgs.add("$path%")
        }

        if (SdkVerUtils.isSdk31()) {
            // On SDK 31 and above, pending and trashed items are excluded.
            selection.append("AND is_pending = 0 AND is_trashed = 0 ")
        }

        val selectionString = selection.toString()
        val selectionArgsArray = selectionArgs.toTypedArray()
        val sortOrder = "$mediaStoreDateTakenColumnName ASC, $pathColumnName ASC"
        return UploadJobQueryParameters(projection, selectionString, selectionArgsArray, sortOrder)
    }

    private fun getUploadJobList(path: String,
                                 source: MediaStoreSource,
                                 maxListSize: Int? = null): List<BackupQueueTable> {
        val phTarget = MediaPathHelper.fromCustomizedPath(path)
        val maxATMTime = queryMaxATMTime(path, source)
        val queryParams = computeUploadJobQueryParameters(path, source, maxATMTime)

        val ids = mutableListOf<Long>()
        // The first pass fetches only IDs, using the full selection and sort order.
        SyPhotoBackup.appContext.contentResolver
                .query(source.uri, arrayOf(MediaStore.MediaColumns._ID),
                        queryParams.selection, queryParams.selectionArgs, queryParams.sortOrder)
                ?.use { cursor ->
                    if (cursor.count != 0) {
                        val idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                        cursor.moveToFirst()
                        do {
                            ids.add(cursor.getLong(idIndex))
                        } while (cursor.moveToNext())
                    }
                }

        val createPhotoBackupTaskFromCursor = { cursor: Cursor ->
            getPhotoBackupTaskFromCursor(cursor, phTarget, source, maxATMTime)
        }
        val uploadJobList = mutableListOf<BackupQueueTable>()
        val eachBatchSize = MEDIA_STORE_QUERY_LIMIT
        // Example: 450 IDs give batches of 200, 200 and 50, each queried with the same selection
        // plus an _id IN list. Rows keep the same sort order within each batch.
        ids.chunked(eachBatchSize).forEach { array ->
            val selectionAppendix = StringBuffer()
                    .append(" AND ${MediaStore.MediaColumns._ID} IN (")
                    .append(array.joinToString(", "))
                    .append(")")
            val cursor = SyPhotoBackup.appContext.contentResolver
                    .query(source.uri, queryParams.projection,
                            queryParams.selection + selectionAppendix,
                            queryParams.selectionArgs,
                            queryParams.sortOrder)
            // Once a preview cap is reached, later batches are still queried but each stops at its
            // first row.
            convertCursorToJobList(uploadJobList, cursor, createPhotoBackupTaskFromCursor, maxListSize)
        }
        return uploadJobList
    }

    /**
     * Rows for which the conversion returns null are skipped. The cursor is closed in finally on
     * every exit.
     */
    private fun convertCursorToJobList(jobList: MutableList<BackupQueueTable>, cursor: Cursor?, conversion: (Cursor) -> BackupQueueTable?, maxListSize: Int?) {
        try {
            if (cursor == null || cursor.count == 0) {
                return
            }
            cursor.moveToFirst()
            do {
                // The size check runs before the conversion, so the list can exceed maxListSize by
                // one.
                if (maxListSize != null && jobList.size > maxListSize) {
                    // to shorten iteration time for getting preview size
                    break
                }
                conversion.invoke(cursor)
                        ?.let { jobList.add(it) }
            } while (cursor.moveToNext())
        } finally {
            IOUtils.closeSilently(cursor)
        }
    }

    private fun getPhotoBackupTaskFromCursor(cursor: Cursor,
                                             phTarget: MediaPathHelper,
                                             source: MediaStoreSource,
                                             maxATMTime: FileATMTime): BackupQueueTable? {
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
        val path = cursor.getString(cursor.getColumnIndexOrThrow(PBUtils.getPathColumnName())) ?: ""
        val volumeName = if (SdkVerUtils.isSdk29()) {
            cursor.getString(cursor.getColumnIndexOrThrow("volume_name")) ?: ""
        } else ""
        val fileName = getValidFileNameFromCursor(cursor)
        // A null helper drops the row.
        val currTarget = if (SdkVerUtils.isSdk29()) {
            MediaPathHelper.fromMediaStorePath(path, volumeName)
        } else {
            MediaPathHelper.fromMediaStorePath(path)
        } ?: return null
        // check file belongs to the target folder
        if (currTarget.getCustomizedPath() != phTarget.getCustomizedPath()) {
            return null
        }
        val backupQueueTable = BackupQueueTable.get(phTarget.getCustomizedPath(), fileName, source, id)
        val backupRecord: BackupRecordItem? = SyPhotoBackup.backupDbManager.queryBackupRecordByPath(backupQueueTable.backupRecordPath)
        // A row with no backup record is always returned as a new job.
        if (backupRecord != null) {
            if (backupRecord.md5 == "FILE_DELETED") {
                // A record marked FILE_DELETED is skipped only when its file no longer exists;
                // otherwise checking continues.
                if (!FileUtils.isFileExists(backupQueueTable.uri.toString(), SyPhotoBackup.appContext)) {
                    return null
                }
            }
            try {
                // Each timestamp is compared against the matching maxATMTime field.
                val addedTime = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"))
                val takenTime = cursor.getLong(cursor.getColumnIndexOrThrow(source.getMediaStoreDateTakenColumnName()))
                val modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"))
                // Any one time equal to its maximum triggers the MD5 test. Example: with a
                // recorded maximum added time of 1000, a row added at 1000 is hashed; a row whose
                // three times all exceed the maxima is returned without hashing.
                if (addedTime == maxATMTime.addedTime ||
                        takenTime == maxATMTime.takenTime ||
                        modifiedTime == maxATMTime.modifiedTime) {
                    // ATM might be equal but should be new file
                    val uploadMD5 = PBUtils.getFileMD5(SyPhotoBackup.appContext, backupQueueTable.uri)
                    // The job is kept only if the hash is usable and not already recorded for this
                    // record path.
                    return if (uploadMD5 != "FILE_DELETED" && !SyPhotoBackup.backupDbManager.queryMD5Exist(uploadMD5, backupQueueTable.backupRecordPath)) {
                        backupQueueTable
                    } else null
                }
            } catch (e: Exception) {
            }
            return backupQueueTable
        }
        return backupQueueTable
    }

    /**
     * Uses DISPLAY_NAME when it contains a dot, otherwise the last segment of the DATA path.
     * Example: "IMG_1" with data "/a/IMG_1.jpg" gives "IMG_1.jpg". On a read failure, whatever was
     * read so far is returned.
     */
    fun getValidFileNameFromCursor(cursor: Cursor): String {
        var displayName = ""
        try {
            displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)) ?: ""
            if (displayName.contains(".")) {
                return displayName
            }
            val fullPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)) ?: ""
            displayName = fullPath.split("/").last()
        } catch (e: Throwable) {
            return displayName
        }
        return displayName
    }

    internal fun poll(): BackupQueueTable? {
        if (queueSize <= 0) {
            // Only the empty case takes the lock, and emptiness is rechecked inside it before
            // clearing the list and the database table.
            synchronized(jobQueue) {
                if (queueSize <= 0) {
                    clear()
                    return null
                }
            }
        }
        // queueSize - 1 is the count remaining once this job is taken.
        remainTasksLiveData.postValue(queueSize - 1)
        // The job stays in jobQueue; only the index moves past it.
        return jobQueue[indexOfNextTask++] // ++ to remove queue
    }

    @JvmStatic
    fun peek(): BackupQueueTable? {
        // Returns the next job without advancing the index.
        return if (queueSize <= 0) {
            null
        } else jobQueue[indexOfNextTask]
    }

    internal fun clear() {
        // Blocks the caller until the persisted queue table is cleared.
        runBlocking(Dispatchers.IO) {
            BackupQueueDbHelper.clearBackupQueueTable()
        }
        indexOfNextTask = 0
        jobQueue.clear()
        remainTasksLiveData.postValue(queueSize)
    }

    @JvmStatic
    val queueSize: Int
        get() = jobQueue.size - indexOfNextTask

    @JvmStatic
    val isTaskQueueEmpty: Boolean
        get() = queueSize == 0 && BackupQueueDbHelper.getBackupQueue().isEmpty()

    internal fun getRemainJobQueue() : List<BackupQueueTable> {
        return if (indexOfNextTask < jobQueue.size) {
            // subList returns a view backed by jobQueue, not a copy.
            jobQueue.subList(indexOfNextTask, jobQueue.size)
        } else {
            emptyList()
        }
    }

    private const val PREVIEW_MAX_COUNT = 50
    private const val MEDIA_STORE_QUERY_LIMIT = 200
    private const val LOG_TAG = "PBTaskManager"
}
