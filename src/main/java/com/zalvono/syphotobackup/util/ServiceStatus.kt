package com.zalvono.syphotobackup.util

import android.content.Context
import com.zalvono.syphotobackup.R
import com.zalvono.syphotobackup.core.SyPhotoBackup

enum class ServiceStatus(private val strId: Int) {
    /**
     * idle: the service is not in uploading/other tasks
     */
    STOP(R.string.str_photo_backup_status_suspended),

    /**
     * loading: the service is loading for starting the upload process, but hasn't started.
     */
    STARTED(R.string.str_photo_backup_status_connected),

    /**
     * are uploading data
     */
    UPLOADING(R.string.str_photo_backup_status_connected),

    /**
     * waiting: the service is waiting for a flag, like scanning new file, check upload history list.
     */
    WAITING(R.string.str_photo_backup_status_connected),

    /**
     * generating upload list
     */
    PREPARING(R.string.str_calculating),

    // if suspend service to Idle status and waiting to start service
    NO_WIFI(R.string.str_photo_backup_suspend_for_wifi_only),
    NO_NETWORK(R.string.error_network_not_available),
    NO_CHARGE(R.string.upload_status_no_charge),
    RECONNECTING(R.string.str_photo_backup_status_connecting),
    ERROR_NO_SPACE_PERMISSION(R.string.error_no_upload_permission),
    ERROR_UNKNOWN(R.string.error_unknown),

    /**
     * an error is not recoverable, the uploading process cannot start
     */
    ERROR_API(R.string.error_unknown),
    ERROR_EXCEED_QUOTA(R.string.error_insufficient_space),
    ERROR_LOGIN_FAILED(R.string.error_connection_lost),
    ERROR_NO_STORAGE_PERMISSION(R.string.error_noprivilege_short),
    ERROR_NO_SUCH_API(R.string.error_package_not_found),

    /**
     * certificate has been replaced
     */
    ERROR_CERTIFICATE_UNTRUSTED(R.string.error_certificate_is_replaced);

    fun getStatusStr(context: Context): String {
        // The string resource is used as a format pattern with the app name as its first argument.
        // Patterns without a placeholder ignore the extra argument.
        return String.format(
            context.getString(strId),
            context.getString(SyPhotoBackup.notificationConfig.getAppNameResId())
        )
    }

    /**
     * Covers the unrecoverable set plus ERROR_UNKNOWN and ERROR_LOGIN_FAILED.
     * ERROR_NO_SPACE_PERMISSION and ERROR_CERTIFICATE_UNTRUSTED belong to neither.
     */
    fun isError(): Boolean {
        return this == ERROR_UNKNOWN || this == ERROR_LOGIN_FAILED || isUnrecoverableError()
    }

    fun isUnrecoverableError(): Boolean {
        return this == ERROR_EXCEED_QUOTA || this == ERROR_NO_SUCH_API || this== ERROR_NO_STORAGE_PERMISSION || this== ERROR_API
    }

    /**
     * The three conditions in which the service waits rather than fails.
     */
    fun isStatusSuspended(): Boolean {
        return isNoWifi() || isNoNetwork() || isNoCharge()
    }

    inline fun isNoWifi() = this == NO_WIFI
    inline fun isNoNetwork() = this == NO_NETWORK
    inline fun isNoCharge() = this == NO_CHARGE

    fun isAutoRetryRecoverable(): Boolean {
        // NO_CHARGE is suspended but is not listed here, so it is not auto-retried by this rule.
        return isNoWifi() || isNoNetwork() || this == ERROR_LOGIN_FAILED || this == ERROR_NO_STORAGE_PERMISSION || this == ERROR_UNKNOWN
    }

    fun isStoragePermissionError(): Boolean {
        return this == ERROR_NO_STORAGE_PERMISSION
    }
}
