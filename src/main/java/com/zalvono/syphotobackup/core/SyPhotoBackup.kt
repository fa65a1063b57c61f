/*
 * Holds one process-wide backup configuration and exposes its parts through read-only accessors.
 * Callers create a Config with its Builder and pass it to init. The Builder fills any unset
 * collaborator with a default implementation and any unset tuning value with a constant. init must
 * run before any accessor is read, because every getter reads the lateinit config. init also
 * cancels scheduled jobs for the media change service whose job id differs from the current one.
 */
package com.zalvono.syphotobackup.core

import android.app.job.JobScheduler
import android.content.Context
import androidx.core.app.NotificationCompat
import com.zalvono.syphotobackup.core.impl.DefaultBackupCallbackHandler
import com.zalvono.syphotobackup.core.impl.DefaultBackupDbManager
import com.zalvono.syphotobackup.core.impl.DefaultBackupSettings
import com.zalvono.syphotobackup.core.impl.DefaultBackupUploadManager
import com.zalvono.syphotobackup.trigger.MediaChangeJobService

object SyPhotoBackup {

    /**
     * These are the defaults the Builder uses when a caller does not set the matching value.
     */
    private const val FOREGROUND_BACKUP_THRESHOLD = 100
    private const val PREF_NAME = "SyPhotoBackupPref"
    private const val SCANNER_SET_FOREGROUND_THRESHOLD_MILLI = 210000
    private const val PERIOD_UPDATE_IMAGE_REPOSITORY = 10

    class Config private constructor(
        val appContext: Context,
        val notificationConfig: NotificationConfig,
        val backupSettings: BackupSettings,
        val backupDbManager: BackupDbManager,
        val uploadManager: BackupUploadManager,
        val callbackHandler: BackupCallbackHandler,
        val foregroundBackupThreshold: Int,
        val scannerSetForegroundThresholdMilli: Int,
        val updateImageRepoPeriod: Int,
        val writeLog: Boolean
    ) {

        data class Builder @JvmOverloads constructor(
            private val appContext: Context,
            private val notificationConfig: NotificationConfig,
            private var backupSettings: BackupSettings? = null,
            private var backupDbManager: BackupDbManager? = null,
            private var uploadManager: BackupUploadManager? = null,
            private var callbackHandler: BackupCallbackHandler? = null,
            private var foregroundBackupThreshold: Int = FOREGROUND_BACKUP_THRESHOLD,
            private var scannerSetForegroundThresholdMilli: Int = SCANNER_SET_FOREGROUND_THRESHOLD_MILLI,
            private var updateImageRepoPeriod: Int = PERIOD_UPDATE_IMAGE_REPOSITORY,
            private var writeLog: Boolean = false
        ) {

            fun backupSettings(backupSettings: BackupSettings) = apply { this.backupSettings = backupSettings }

            fun databaseManager(backupDbManager: BackupDbManager) = apply { this.backupDbManager = backupDbManager }

            fun uploadManager(uploadManager: BackupUploadManager) = apply { this.uploadManager = uploadManager }

            fun callbackHandler(callbackHandler: BackupCallbackHandler) = apply { this.callbackHandler = callbackHandler }

            fun foregroundBackupThreshold(threshold: Int) = apply { this.foregroundBackupThreshold = threshold }

            fun scannerSetForegroundThresholdMilli(threshold: Int) = apply { this.scannerSetForegroundThresholdMilli = threshold }

            fun updateImageRepoPeriod(period: Int) = apply { this.updateImageRepoPeriod = period }

            fun writeLog(toWrite: Boolean) = apply { this.writeLog = toWrite }

            /**
             * The Config keeps the application context rather than the context passed in, so a
             * short-lived context such as an Activity is not retained. The default settings are
             * backed by private shared preferences named PREF_NAME.
             */
            fun build(): Config {
                return Config(
                    appContext.applicationContext,
                    notificationConfig,
                    backupSettings
                        ?: DefaultBackupSettings(appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)),
                    backupDbManager ?: DefaultBackupDbManager(),
                    uploadManager ?: DefaultBackupUploadManager(),
                    callbackHandler ?: DefaultBackupCallbackHandler(),
                    foregroundBackupThreshold,
                    scannerSetForegroundThresholdMilli,
                    updateImageRepoPeriod,
                    writeLog
                )
            }
        }
    }

    /**
     * A second call replaces the earlier config and runs the job cleanup again. The accessors read
     * the config on every access, so they see the newest one.
     */
    @JvmStatic
    fun init(config: Config) {
        this.config = config
        cancelLegacyMediaChangeJobs()
    }

    /**
     * Reading any accessor below before init has run throws UninitializedPropertyAccessException.
     */
    private lateinit var config: Config

    internal val notificationConfig: NotificationConfig
        get() = config.notificationConfig

    internal val appContext: Context
        get() = config.appContext

    @JvmStatic
    val backupSettings: BackupSettings
        get() = config.backupSettings

    @JvmStatic
    val backupDbManager: BackupDbManager
        get() = config.backupDbManager

    internal val uploadManager: BackupUploadManager
        get() = config.uploadManager

    internal val callbackHandler: BackupCallbackHandler
        get() = config.callbackHandler

    internal val foregroundBackupThreshold: Int
        get() = config.foregroundBackupThreshold

    internal val scannerSetForegroundThresholdMilli: Int
        get() = config.scannerSetForegroundThresholdMilli

    internal val updateImageRepoPeriod: Int
        get() = config.updateImageRepoPeriod

    internal val writeLog: Boolean
        get() = config.writeLog

    /**
     * This starts a notification with the configured icon and color and uses the app name string
     * resource as the title. The caller adds the content and posts it.
     */
    internal fun newNotificationBuilder(channelId: String): NotificationCompat.Builder {
        val notificationConfig = notificationConfig
        return NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(notificationConfig.getIconResId())
            .setColor(notificationConfig.getIconColor())
            .setContentTitle(appContext.getString(notificationConfig.getAppNameResId()))
    }

    // Cancels pending media change jobs scheduled under an outdated job id.
    private fun cancelLegacyMediaChangeJobs() {
        // If the scheduler service cannot be obtained, the method returns and no job is cancelled.
        val jobScheduler = appContext.getSystemService(JobScheduler::class.java) ?: return
        jobScheduler.allPendingJobs.forEach { jobInfo ->
            val serviceName = jobInfo.service.className
            // The service is matched by its class name string. Only jobs of that service whose id
            // is not JOB_ID are cancelled, so the currently registered job stays scheduled.
            if (serviceName == "com.zalvono.syphotobackup.trigger.MediaChangeJobService"
                && jobInfo.id != MediaChangeJobService.JOB_ID
            ) {
                jobScheduler.cancel(jobInfo.id)
            }
        }
    }
}
