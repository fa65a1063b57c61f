/*
 * Sorts the media store's image and video folders into a DCIM group and a non-DCIM group, and also
 * supplies helpers for hashing content and checking battery optimization. categorizeAllFolders
 * calls listAllExternalFolders once per source. That method calls listMediaStore repeatedly to
 * read pages of rows ordered by _id, each page resuming after the last _id seen, and maps each
 * row's path column to a folder through MediaPathHelper. getPathColumnName chooses the column for
 * both the query projection and the row reads, so the two stay in step. DCIM_PATH and DCIM_NAME
 * are lazily filled caches shared by every caller of the object.
 */
package com.zalvono.syphotobackup.util

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.BaseColumns
import android.provider.MediaStore
import com.zalvono.sylib.util.IOUtils
import com.zalvono.syphotobackup.core.MediaPathHelper
import com.zalvono.syphotobackup.item.MediaStoreSource
import java.io.InputStream
import kotlin.jvm.JvmStatic

object PBUtils {
    /**
     * Besides indexing the result of categorizeAllFolders, these values are passed to
     * ArrayList.add(index, element), which needs index <= size, so DCIM_EXTERNAL must stay 0 and
     * be added first.
     */
    const val NON_DCIM_EXTERNAL = 1
    const val DCIM_EXTERNAL = 0
    @JvmStatic
    fun isDCIMPath(path: String): Boolean {
        // Case-sensitive substring match anywhere in the path, so "DCIM/Camera/" matches,
        // "dcim/Camera/" does not, and "Pictures/MyDCIMCopy/" also matches.
        return path.contains(getDCIMName(), false)
    }

    /**
     * Filled by the first getDCIMPath call and reused afterwards.
     */
    private var DCIM_PATH = ""
    const val DCIM = "DCIM"
    private var DCIM_NAME = ""

    @JvmStatic
    fun getDCIMPath(): String {
        if (DCIM_PATH.isEmpty()) {
            // On API 29+ this is just the folder name, in the same form as relative_path values;
            // below 29 it is the absolute public directory, in the same form as _data paths.
            DCIM_PATH = if (SdkVerUtils.isSdk29()) {
                Environment.DIRECTORY_DCIM
            } else {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path
            }
        }
        return DCIM_PATH
    }

    @JvmStatic
    fun getDCIMName(): String {
        if (DCIM_NAME.isEmpty()) {
            // For all Android devices, "DCIM" is always the folder name of dcim dir.
            // Simply return Environment.DIRECTORY_DCIM won't break.
            DCIM_NAME = Environment.DIRECTORY_DCIM
        }
        return DCIM_NAME
    }

    @JvmStatic
    // Return a List<Set<String>>, the index 0 is DCIM folders, index 1 is non-dcim folders
    fun categorizeAllFolders(context: Context): List<Set<String>> {
        val pathList = ArrayList<Set<String>>()
        val dcimSet = HashSet<String>()
        val nonDcimSet = HashSet<String>()
        // The loop below indexes this array with 0 and 1, so it must hold exactly these two
        // sources.
        val mediaStoreIndex = arrayOf(MediaStoreSource.EXTERNAL_IMAGE, MediaStoreSource.EXTERNAL_VIDEO)
        for (i in 0..1) {
            val folders = listAllExternalFolders(context, mediaStoreIndex[i])
            for (path in folders) {
                if (isDCIMPath(path)) {
                    dcimSet.add(path)
                    // Also record the DCIM root itself
                    dcimSet.add(getDCIMPath())
                } else {
                    nonDcimSet.add(path)
                }
            }
        }
        pathList.add(DCIM_EXTERNAL, dcimSet)
        pathList.add(NON_DCIM_EXTERNAL, nonDcimSet)
        return pathList
    }

    // Collects the folders of all media store rows of the given source, page by page
    @JvmStatic
    fun listAllExternalFolders(context: Context, source: MediaStoreSource): Set<String> {
        val pathSet: MutableSet<String> = HashSet()
        // Null on the first page, so no selection is applied; afterwards it holds the _id of the
        // last row read.
        var lastIdInPreviousQuery: Long? = null
        while (true) {
            val cursor: Cursor? = listMediaStore(context, source, lastIdInPreviousQuery)
            try {
                val count = cursor?.count ?: 0
                // An empty page ends paging, and a null cursor counts as empty.
                if (count == 0) break
                while (cursor != null && cursor.moveToNext()) {
                    val path = cursor.getStringWithNameOrNull(getPathColumnName())
                    val folderPath = FileUtils.getFolderPath(path)

                    // Get volumeName on Q+, null on Q-
                    val volumeName = if (SdkVerUtils.isSdk29()) cursor.getStringWithNameOrNull(MediaStore.MediaColumns.VOLUME_NAME) else null
                    val mediaStorePath = MediaPathHelper.fromMediaStorePath(folderPath, volumeName)
                    val relativePath = mediaStorePath?.getCustomizedPath()
                    // Null or empty paths are skipped, and the set merges folders shared by many
                    // rows.
                    if (!relativePath.isNullOrEmpty()) pathSet.add(relativePath)

                    val id = cursor.getLongWithNameOrNull(BaseColumns._ID)
                    if (id != null) {
                        // Rows arrive in ascending _id order, so after the page this holds the
                        // page's largest _id and becomes the resume point.
                        lastIdInPreviousQuery = id
                    } else {
                        break
                    }
                }
            } finally {
                // Runs on every exit from the page, including the inner and outer breaks.
                IOUtils.closeSilently(cursor)
            }
        }
        return pathSet
    }

    // Queries one page of the media store, at most 5000 rows after the given _id
    private fun listMediaStore(context: Context, source: MediaStoreSource, lastIdInPreviousQuery: Long? = null): Cursor? {
        // The _id column is always requested because paging depends on reading it back from each
        // row.
        val columns = arrayListOf(MediaStore.Files.FileColumns._ID, getPathColumnName())
        if (SdkVerUtils.isSdk29()) columns.add(MediaStore.Files.FileColumns.VOLUME_NAME)
        val projection = columns.toTypedArray()
        val queryArgs = Bundle().apply {
            if (lastIdInPreviousQuery != null) {
                // For example, if the last page ended at _id 5123, the next page holds only rows
                // with _id 5124 or above.
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${BaseColumns._ID} > $lastIdInPreviousQuery")
            }

            // Sort by _ID ASC and set limit (can't use ORDER BY in selection clause on Android 10+)
            // then use "_id > LAST" to go through all results (like paging)
            putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(BaseColumns._ID))
            // Ascending order makes the last row read the highest _id, which keeps the "_id >"
            // resume point from skipping rows.
            putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_ASCENDING)

            // Page size: 12000 matching rows come back as 5000, 5000 and 2000, and then a fourth
            // query returns 0 rows and ends the loop.
            putInt(ContentResolver.QUERY_ARG_LIMIT, 5_000)
        }
        return context.contentResolver.query(source.uri, projection, queryArgs, null)
    }

    /**
     * On API 29+ this is the folder path relative to its volume; below 29 it is the absolute file
     * path.
     */
    @JvmStatic
    fun getPathColumnName(): String {
        // _data has deprecated since Q, instead we should use relative_path to get its relative path
        return if (SdkVerUtils.isSdk29()) MediaStore.Files.FileColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA
    }

    /**
     * Returns "FILE_DELETED" both when no stream can be opened and when hashing throws, so callers
     * cannot tell those cases apart.
     */
    @JvmStatic
    fun getFileMD5(context: Context, uri: Uri): String {
        var inputStream: InputStream? = null
        var md5: String
        try {
            inputStream = context.contentResolver.openInputStream(uri)
            md5 = if (inputStream != null) MD5Utils.readFileMD5(inputStream, true) else "FILE_DELETED"
        } catch (e: Exception) {
            e.printStackTrace()
            md5 = "FILE_DELETED"
        } finally {
            IOUtils.closeSilently(inputStream)
        }
        return md5
    }

    /**
     * Below API 31 this is always true; on 31+ it is true only while the app is exempt from
     * battery optimizations.
     */
    @JvmStatic
    fun canUsePeriodicWork(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (SdkVerUtils.isSdk31()) {
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } else {
            true
        }
    }
}
