package com.zalvono.syphotobackup.core

import com.zalvono.syphotobackup.util.ServiceStatus

/**
 * Hooks the backup engine calls into the app. Every hook has a default, so an app overrides only
 * what it needs, see DefaultBackupCallbackHandler.
 */
abstract class BackupCallbackHandler {

    /**
     * Called when an upload lost the connection and the status became RECONNECTING. The app logs
     * in again and reports the outcome through onReconnectSuccess or onReconnectFailed. The
     * default cannot log in, so it reports a failure.
     */
    open fun doReconnect() {
        onReconnectFailed()
    }

    /**
     * Called after uploads succeeded, so the app can refresh what it shows of the uploaded media.
     */
    open fun updateImageDb() {
    }

    /**
     * Called before a scan and when backup stops, so the app can remove temporary files it made
     * for uploads.
     */
    open fun clearConvertFiles() {
    }

    /**
     * The connection is back: the pause ends and the backup starts again.
     */
    fun onReconnectSuccess() {
        PBServiceManager.isPaused = false
        PBServiceManager.updateStatus(ServiceStatus.STARTED)
        PBServiceManager.startService(true)
    }

    /**
     * Reconnecting failed: the status becomes ERROR_LOGIN_FAILED with the login error code, -1
     * when there is none, and the user has to log in again.
     */
    @JvmOverloads
    fun onReconnectFailed(errorCode: Int = -1) {
        PBServiceManager.updateStatus(ServiceStatus.ERROR_LOGIN_FAILED, errorCode)
    }
}
