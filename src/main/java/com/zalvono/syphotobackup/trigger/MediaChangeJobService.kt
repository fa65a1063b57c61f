/*
 * Schedules a JobScheduler job that runs when external image or video MediaStore entries change,
 * and starts the backup service only when the change is real. The companion's jobInfo sets the
 * trigger URIs and the batching delays. onStartJob checks the URIs the system reports through
 * isValidChange, then calls startMediaChangeJobService on every run. No work continues after
 * onStartJob returns, so onStopJob has nothing to stop.
 */
package com.zalvono.syphotobackup.trigger

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.net.Uri
import android.os.Build.VERSION_CODES
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.RequiresApi
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.item.MediaStoreSource

private const val TAG = "PBMediaChangeJobService"

class MediaChangeJobService : JobService() {
    private val serviceManager = PBServiceManager

    companion object {
        private val MEDIA_URI = Uri.parse("content://media/")
        private const val TRIGGER_CONTENT_UPDATE_DELAY = 3000L
        private const val TRIGGER_CONTENT_MAX_DELAY = 10000L
        /**
         * String.hashCode is fixed by the language spec, so this id stays the same across launches
         * and processes.
         */
        val JOB_ID: Int = "MediaChangeJobService".hashCode()

        val jobInfo: JobInfo
            @RequiresApi(VERSION_CODES.N)
            get() {
                JobInfo.Builder(
                    JOB_ID,
                    ComponentName(
                        SyPhotoBackup.appContext,
                        MediaChangeJobService::class.java.name
                    )
                ).run {
                    // A change to any item under the collection triggers the job.
                    addTriggerContentUri(
                        JobInfo.TriggerContentUri(
                            MediaStoreSource.EXTERNAL_IMAGE.getUri(),
                            JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS
                        )
                    )
                    addTriggerContentUri(
                        JobInfo.TriggerContentUri(
                            MediaStoreSource.EXTERNAL_VIDEO.getUri(),
                            JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS
                        )
                    )
                    // Flag 0 matches only notifications on this exact URI, not on anything below
                    // it.
                    addTriggerContentUri(JobInfo.TriggerContentUri(MEDIA_URI, 0x0))
                    // Each new change restarts the 3000 ms quiet wait, and the 10000 ms cap set
                    // next bounds the total. So changes arriving every second still run the job
                    // about 10 s after the first one.
                    setTriggerContentUpdateDelay(
                        TRIGGER_CONTENT_UPDATE_DELAY
                    )
                    setTriggerContentMaxDelay(TRIGGER_CONTENT_MAX_DELAY)
                    return build()
                }
            }
    }

    @RequiresApi(VERSION_CODES.N)
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "onStartJob")
        // A change whose items can no longer be read, or have zero size, does not start the
        // service.
        if (isValidChange(params?.triggeredContentUris)) {
            PBServiceManager.startService()
        }
        // Called on every start, whether or not the change counted.
        serviceManager.startMediaChangeJobService()
        return false// service is done
    }

    @RequiresApi(VERSION_CODES.N)
    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning false asks the scheduler not to retry an interrupted run.
        return false
    }

    // a change counts if the list of changed items is missing, or if some changed item can
    // still be queried and is not empty
    @RequiresApi(VERSION_CODES.N)
    private fun isValidChange(changedUris: Array<Uri>?): Boolean {
        // No reported URIs means too many items changed at once, so it counts as a change.
        changedUris ?: return true
        // Returns on the first URI that qualifies. An empty but non-null array falls through to
        // false, unlike a null one.
        changedUris.forEach {
            // Any exception from the query or the column lookup, such as a missing SIZE column,
            // makes that URI not count instead of failing the job.
            if (runCatching {
                    // A null cursor counts as no match, and use closes the cursor on every path.
                    return@runCatching contentResolver.query(
                        it,
                        arrayOf(MediaStore.Files.FileColumns.SIZE),
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val size =
                                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))
                            // A row with size 0 does not count, so only items with content start
                            // the backup.
                            size > 0
                        } else {
                            false
                        }
                    } ?: false
                }.getOrElse { false }) {
                return true
            }
        }
        return false
    }

}
