/*
 * Routes system broadcasts and the app's own action intents to backup-service calls, and drops
 * everything while backup is not activated. The companion builds explicit intents aimed at this
 * receiver for the add and ignore actions tied to the new-source notification, and for
 * connectivity and charging signals. PBServiceAlarm sends CHECK_SERVICE_ALIVE and
 * SERVICE_AUTO_RETRY here. Most actions just call PBServiceManager.startService. Add-source first
 * updates both external folder sets, and auto-retry goes to autoRetryService instead.
 */
package com.zalvono.syphotobackup.trigger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import com.zalvono.syphotobackup.core.BackupSettings
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.notification.BackupNotificationHelper

class PBBroadcastReceiver : BroadcastReceiver() {
    companion object {
        const val PB_ACTION_IGNORE_SOURCE = "pb_action_ignore_source"
        const val PB_ACTION_ADD_SOURCE = "pb_action_add_source"
        const val INTENT_KEY_FOLDER_PATH = "intent_key_folder_path"

        const val SERVICE_AUTO_RETRY = "service_auto_retry"
        const val CONNECTIVITY_SERVICE_AVAILABLE = "connectivity_service_available"
        const val CHARGE_STATUS_AVAILABLE = "charge_status_available"
        const val CHECK_SERVICE_ALIVE = "check_service_alive"

        /**
         * Both notification intents carry the folder path under INTENT_KEY_FOLDER_PATH, but
         * onReceive reads it back only for the add action.
         */
        fun getIgnoreIntent(context: Context, path: String): Intent {
            return Intent(context, PBBroadcastReceiver::class.java).apply {
                action = PB_ACTION_IGNORE_SOURCE
                putExtra(INTENT_KEY_FOLDER_PATH, path)
            }
        }

        fun getAddIntent(context: Context, path: String): Intent {
            return Intent(context, PBBroadcastReceiver::class.java).apply {
                action = PB_ACTION_ADD_SOURCE
                putExtra(INTENT_KEY_FOLDER_PATH, path)
            }
        }

        fun getConnectivityAvailableIntent(context: Context): Intent {
            return Intent(context, PBBroadcastReceiver::class.java).apply {
                action = CONNECTIVITY_SERVICE_AVAILABLE
            }
        }

        fun getChargeAvailableIntent(context: Context): Intent {
            return Intent(context, PBBroadcastReceiver::class.java).apply {
                action = CHARGE_STATUS_AVAILABLE
            }
        }
    }

    /**
     * Read from SyPhotoBackup on every access instead of being cached.
     */
    private val backupSettings: BackupSettings
        get() = SyPhotoBackup.backupSettings

    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        intent ?: return
        // This check runs before the action is read. While backup is off, even add and ignore taps
        // do nothing and the notification stays up.
        if (!backupSettings.isBackupActivated) {
            return
        }
        val action = intent.action ?: return
        when (action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                PBServiceManager.startService()
            }
            // Wi-Fi, power, availability and alive-check signals all lead to the same service
            // start.
            WifiManager.WIFI_STATE_CHANGED_ACTION,
            Intent.ACTION_POWER_CONNECTED,
            CHARGE_STATUS_AVAILABLE,
            CHECK_SERVICE_ALIVE,
            CONNECTIVITY_SERVICE_AVAILABLE -> {
                PBServiceManager.startService()
            }
            PB_ACTION_IGNORE_SOURCE -> {
                BackupNotificationHelper.cancelNewSrcFoundNotification()
            }
            PB_ACTION_ADD_SOURCE -> {
                BackupNotificationHelper.cancelNewSrcFoundNotification()
                // With no path extra, the notification is still cancelled, but nothing is added
                // and the service is not started.
                val path = intent.extras?.getString(INTENT_KEY_FOLDER_PATH)
                if (path != null) {
                    // apply changes the set the getter returned, and the result is assigned back,
                    // so the property setter runs for both folder sets before the service starts.
                    backupSettings.backupFolderSetExternal =
                        backupSettings.backupFolderSetExternal.apply {
                            add(path)
                        }
                    backupSettings.backupCustomFolderSetExternal =
                        backupSettings.backupCustomFolderSetExternal.apply {
                            add(path)
                        }
                    PBServiceManager.startService()
                }
            }
            SERVICE_AUTO_RETRY -> {
                PBServiceManager.autoRetryService()
            }
            Intent.ACTION_PACKAGE_REPLACED -> {
                // The broadcast data is a package: URI whose scheme-specific part is the package
                // name. Only an update of this app restarts the service.
                if (intent.data?.schemeSpecificPart == context.packageName) {
                    PBServiceManager.startService()    // package updated
                }
            }
            else -> {
            }
        }
    }
}
