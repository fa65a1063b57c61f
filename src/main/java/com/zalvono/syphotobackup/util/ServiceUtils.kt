/*
 * Puts a service in the foreground, using the data-sync type where the platform accepts a type. On
 * API 31+, a refused start is logged, the service is stopped, and the method returns false instead
 * of throwing.
 */
package com.zalvono.syphotobackup.util

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import com.zalvono.syphotobackup.core.PBServiceManager

object ServiceUtils {
    /**
     * @return true if start foreground works, false if start foreground not allowed
     */
    fun startForeground(service: Service, id: Int, notification: Notification, lastStartId: Int, onStopSelf: (() -> Unit)? = null): Boolean {
        // Branches are tested top-down, so API 31+ takes the first, 29–30 the second, and older
        // levels the untyped call.
        when {
            SdkVerUtils.isSdk31() -> {
                try {
                    service.startForeground(id, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } catch (e: ForegroundServiceStartNotAllowedException){
                    PBServiceManager.writeLogText(
                        "${service.javaClass.simpleName} startForeground() not allowed: ${e.message}"
                    )
                    // The callback runs before stopSelf so the caller can clean up;
                    // stopSelf(lastStartId) stops the service only if no newer start request has
                    // arrived.
                    onStopSelf?.invoke()
                    service.stopSelf(lastStartId)
                    return false
                }
            }

            SdkVerUtils.isSdk29() -> {
                // No catch here, so a failure on API 29–30 propagates to the caller.
                service.startForeground(id, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            }
            else -> {
                service.startForeground(id, notification)
            }
        }
        return true
    }
}
