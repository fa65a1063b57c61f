/*
 * Defines a job that does nothing but start the backup service when the system runs it. jobInfo
 * picks the schedule by platform. When isSdk29 or isSdk28 holds, the job is marked as a prefetch
 * job. Otherwise it repeats every 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
 */
package com.zalvono.syphotobackup.trigger

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.util.Log
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.util.SdkVerUtils

private const val TAG = "PBPreFetchJobService"

class PreFetchJobService : JobService() {
    val serviceManager = PBServiceManager

    companion object {
        val JOB_ID: Int = "PreFetchJobService".hashCode()

        val jobInfo: JobInfo
            get() {
                return JobInfo.Builder(
                    JOB_ID,
                    ComponentName(
                        SyPhotoBackup.appContext,
                        PreFetchJobService::class.java.name
                    )
                )
                    .apply {
                        if (SdkVerUtils.isSdk29()) {
                            setPrefetch(true)
                        } else if (SdkVerUtils.isSdk28()) {
                            setPrefetch(true)
                            // Zero minimum latency lets the prefetch job run as soon as its other
                            // conditions allow.
                            setMinimumLatency(0L)
                        } else {
                            setPeriodic(60 * 60 * 1000L)
                        }
                    }.build()
            }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "PreFetchJob triggered")
        PBServiceManager.startService()
        // All work is handed to PBServiceManager, so the job finishes here and onStopJob never has
        // a run to stop.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
