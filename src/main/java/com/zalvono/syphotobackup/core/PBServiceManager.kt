/*
 * Keeps process-wide backup state for the app: running flags, current status with its LiveData
 * mirrors, and the error code. It starts backup by scheduling BackupWork and two JobScheduler
 * jobs, and cancelService tears all of that down. Auto-retry arms one alarm at a time with growing
 * delays; autoRetryService re-arms the guard and restarts, and resetAutoRetry zeroes the persisted
 * count. Log lines go to Logcat and, after createLogFile has set the file, are also appended to
 * that file.
 */
package com.zalvono.syphotobackup.core

import android.app.job.JobScheduler
import android.icu.text.SimpleDateFormat
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.zalvono.syphotobackup.R
import com.zalvono.syphotobackup.trigger.MediaChangeJobService
import com.zalvono.syphotobackup.trigger.PBServiceAlarm
import com.zalvono.syphotobackup.trigger.PreFetchJobService
import com.zalvono.syphotobackup.util.PBUtils
import com.zalvono.syphotobackup.util.ServiceStatus
import java.io.File
import java.util.Date
import kotlin.jvm.JvmStatic

object PBServiceManager {
    private const val LOG_TAG = "PBServiceManager"

    /**
     * Set only by createLogFile; while it is null, writeLogText writes only to Logcat.
     */
    private var mLogFile: File? = null

    private const val AUTO_RETRY_TEN_SECONDS = 10
    private const val AUTO_RETRY_ONE_MINUTE = 60
    private const val AUTO_RETRY_FIVE_MINUTES = 300
    private const val AUTO_RETRY_MAX_COUNT = 3

    /**
     * Keeps setAutoRetry to one pending alarm until autoRetryService or resetAutoRetry clears it.
     */
    private var isAutoRetryActivated = false

    @JvmStatic
    var isPaused = false

    // some flags
    @JvmStatic
    var isPBServiceRunning = false
    @JvmStatic
    var isForegroundServiceRunning = false
    @JvmStatic
    var isBackupScannerRunning = false
    @JvmStatic
    var isReleaseSpaceRunning = false

    // status
    @JvmStatic
    var status: ServiceStatus = ServiceStatus.STOP
    @JvmStatic
    val statusLiveData = MutableLiveData<ServiceStatus>()

    @JvmStatic
    val isBackupActivatedLiveData = MutableLiveData<Boolean>()

    @JvmStatic
    var errorCode = -1

    @JvmStatic
    val isServiceRunning: Boolean
        get() = isForegroundServiceRunning || isBackupScannerRunning

    @JvmStatic
    fun startService(ignoreError: Boolean = false) {
        // Does nothing while the foreground service, the scanner or a space release is running.
        // revokeWork runs before either scheduling path.
        if (!isServiceRunning && !isReleaseSpaceRunning) {
            BackupWork.revokeWork()
            if (PBUtils.canUsePeriodicWork(SyPhotoBackup.appContext)) {
                BackupWork.schedulePeriodicWork(false, ignoreError)
            } else {
                BackupWork.scheduleWork(ignoreError)
            }

            // Resume JobScheduler tasks if they are not scheduled
            if (!isMediaChangeJobServiceScheduled()) {
                startMediaChangeJobService()
            }
            if (!isPreFetchJobServiceScheduled()) {
                startPreFetchJobService()
            }

            // postValue is used so this can be called from any thread.
            isBackupActivatedLiveData.postValue(true)
        }
    }

    @JvmStatic
    fun forceStartService() {
        // Unlike startService, this also starts PBService directly. When periodic work is not
        // usable, no BackupWork is scheduled and only the direct start remains.
        if (!isPBServiceRunning && !isForegroundServiceRunning && !isReleaseSpaceRunning) {
            BackupWork.revokeWork()
            if (PBUtils.canUsePeriodicWork(SyPhotoBackup.appContext)) {
                BackupWork.schedulePeriodicWork(delayStart = true)
            }

            val serviceIntent = PBService.getIntent(SyPhotoBackup.appContext)
            SyPhotoBackup.appContext.startService(serviceIntent)

            // Resume JobScheduler tasks if they are not scheduled
            if (!isMediaChangeJobServiceScheduled()) {
                startMediaChangeJobService()
            }
            if (!isPreFetchJobServiceScheduled()) {
                startPreFetchJobService()
            }

            isBackupActivatedLiveData.postValue(true)
        }
    }

    @JvmStatic
    fun cancelService() {
        // Turns off the persisted setting first, then drops queued tasks, sets status to STOP,
        // clears retry state, and removes alarms, work, the foreground service and both jobs.
        SyPhotoBackup.backupSettings.isBackupActivated = false
        isPaused = false

        isBackupActivatedLiveData.postValue(false)

        SyPhotoBackup.uploadManager.cancelCurrentTask()
        PBTaskManager.clear()
        SyPhotoBackup.callbackHandler.clearConvertFiles()

        updateStatus(ServiceStatus.STOP)
        resetAutoRetry()

        PBServiceAlarm.cancelCheckServiceAliveAlarm()
        BackupWork.revokeWork()
        BackupForegroundService.stopService(SyPhotoBackup.appContext)
        isForegroundServiceRunning = false

        // Cancel JobScheduler tasks
        cancelMediaChangeJobService()
        cancelPreFetchJobService()
    }

    internal fun startMediaChangeJobService() {
        val jobInfo = MediaChangeJobService.jobInfo
        val jobScheduler = SyPhotoBackup.appContext.getSystemService(JobScheduler::class.java)
        // JobScheduler replaces a pending job that has the same id rather than adding a second
        // one.
        jobScheduler?.schedule(jobInfo)
    }

    private fun cancelMediaChangeJobService() {
        if (isMediaChangeJobServiceScheduled()) {
            val jobScheduler = SyPhotoBackup.appContext.getSystemService(JobScheduler::class.java)
            jobScheduler?.cancel(MediaChangeJobService.JOB_ID)
        }
    }

    private fun isMediaChangeJobServiceScheduled(): Boolean {
        return isJobServiceScheduled(MediaChangeJobService.JOB_ID)
    }

    private fun startPreFetchJobService() {
        val jobInfo = PreFetchJobService.jobInfo
        val jobScheduler = SyPhotoBackup.appContext.getSystemService(JobScheduler::class.java)
        jobScheduler?.schedule(jobInfo)
    }

    private fun cancelPreFetchJobService() {
        if (isPreFetchJobServiceScheduled()) {
            val jobScheduler = SyPhotoBackup.appContext.getSystemService(JobScheduler::class.java)
            jobScheduler?.cancel(PreFetchJobService.JOB_ID)
        }
    }

    private fun isPreFetchJobServiceScheduled(): Boolean {
        return isJobServiceScheduled(PreFetchJobService.JOB_ID)
    }

    private fun isJobServiceScheduled(jobId: Int): Boolean {
        val jobScheduler = SyPhotoBackup.appContext.getSystemService(JobScheduler::class.java)
        // A null scheduler yields an empty list, so the job is reported as not scheduled.
        val allPendingJobs = jobScheduler?.allPendingJobs ?: emptyList()
        return allPendingJobs.any { it.id == jobId }
    }

    internal fun setAutoRetry() {
        // since callback may arrive very fast
        // need to synchronize here to prevent increase auto retry count too fast
        synchronized(this) {
            if (!isAutoRetryActivated) {
                writeLogText("Auto retry: " + SyPhotoBackup.backupSettings!!.autoRetryCount)
                val currentRetryCount = SyPhotoBackup.backupSettings!!.autoRetryCount
                // Worked example: a count of 0 passes 10, 1 passes 60, and 2 passes 300 to
                // setAutoRetryAlarm; at 3 nothing is armed. The count rises after each arming, so
                // at most three retries happen before resetAutoRetry.
                if (currentRetryCount < AUTO_RETRY_MAX_COUNT) {
                    when (currentRetryCount) {
                        0 -> PBServiceAlarm.setAutoRetryAlarm(AUTO_RETRY_TEN_SECONDS)
                        1 -> PBServiceAlarm.setAutoRetryAlarm(AUTO_RETRY_ONE_MINUTE)
                        else -> PBServiceAlarm.setAutoRetryAlarm(AUTO_RETRY_FIVE_MINUTES)
                    }
                    isAutoRetryActivated = true
                    SyPhotoBackup.backupSettings!!.autoRetryCount = currentRetryCount + 1
                }
            }
        }
    }

    internal fun autoRetryService() {
        // Only the guard is cleared, not the count, so a further failure arms the next, longer
        // delay.
        isAutoRetryActivated = false
        isPaused = false
        updateStatus(ServiceStatus.STARTED)
        startService(true)
    }

    internal fun resetAutoRetry() {
        PBServiceAlarm.cancelAutoRetryAlarm()
        SyPhotoBackup.backupSettings!!.autoRetryCount = 0
        isAutoRetryActivated = false
    }

    internal fun updateStatus(newStatus: ServiceStatus, errorCode: Int = -1) {
        // Logs only on a change, but still stores and posts every time, so a new errorCode is
        // recorded even when the status is the same.
        if (newStatus != status) {
            writeLogText("update status: " + newStatus.name + ", errorCode: " + errorCode)
        }
        status = newStatus
        // Qualified because the parameter shadows the property.
        this@PBServiceManager.errorCode = errorCode
        statusLiveData.postValue(newStatus)
    }

    @JvmStatic
    fun getStatusDescription(): String {
        var result = status.getStatusStr(SyPhotoBackup.appContext)
        // For the two error statuses, a positive code replaces the text with the error_with_code
        // string; otherwise a non-empty last exception is appended in parentheses.
        if (status == ServiceStatus.ERROR_UNKNOWN || status == ServiceStatus.ERROR_API) {
            if (errorCode > 0) {
                result = SyPhotoBackup.appContext.getString(R.string.error_with_code, errorCode)
            } else {
                val lastBackupException = SyPhotoBackup.backupSettings.lastBackupException
                if (lastBackupException.isNotEmpty()) {
                    result += " ($lastBackupException)"
                }
            }
        } else {
            result = status.getStatusStr(SyPhotoBackup.appContext)
        }
        return result
    }

    internal fun createLogFile() {
        if (SyPhotoBackup.writeLog) {
            val logFile = File(SyPhotoBackup.backupSettings.getLogFilePath(SyPhotoBackup.appContext))
            // If the stored path no longer exists, a new temp file is created in cacheDir and its
            // path is saved for later runs.
            if (!logFile.exists()) {
                val logTempFile = File.createTempFile("pb_log", null, SyPhotoBackup.appContext.cacheDir)
                SyPhotoBackup.backupSettings.setLogFilePath(SyPhotoBackup.appContext, logTempFile.absolutePath)
                mLogFile = logTempFile
            } else {
                mLogFile = logFile
            }
        }
    }

    internal fun writeLogText(string: String) {
        if (SyPhotoBackup.writeLog) {
            val time = System.currentTimeMillis()
            val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            // appendText opens and closes the file on each call; with mLogFile null the line still
            // reaches Logcat.
            mLogFile?.appendText("[" + formatter.format(Date(time)) + "] " + string + "\n")
            Log.d(LOG_TAG, string)
        }
    }
}
