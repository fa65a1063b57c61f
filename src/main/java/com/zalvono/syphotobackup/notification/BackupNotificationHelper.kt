/*
 * Builds and posts the photo-backup notifications: the scanning and in-progress notifications, a
 * backup timeout alert, a "new source found" prompt with Yes and No actions, and a builder for
 * free-up-space notifications. Every channel goes into one channel group. The lazily created
 * NotificationManager creates that group on first access, before any channel uses it. Each method
 * creates its channel again right before it builds, so callers need no setup call. Each kind of
 * notification has a fixed ID, so posting again replaces the earlier one, and cancelling uses the
 * same ID.
 */
package com.zalvono.syphotobackup.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat

import com.zalvono.syphotobackup.R
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.extension.createActivityPendingIntent
import com.zalvono.syphotobackup.trigger.PBBroadcastReceiver
import com.zalvono.syphotobackup.util.FileUtils

internal object BackupNotificationHelper {

    private const val CHANNEL_ID_BACKUP_SERVICE = "PBUploadForegroundService"
    private const val CHANNEL_ID_RELEASE_SPACE_SERVICE = "PBReleaseSpaceService"
    private const val CHANNEL_ID_NEW_SRC_DETECTED = "BackupScanner"
    private const val CHANNEL_ID_BACKUP_TIMEOUT = "PBUploadForegroundServiceTimeout"
    private const val CHANNEL_ID_BACKUP_SCANNING = "BackupScanning"

    /**
     * The scanning and service IDs are public so that code outside this object can post or cancel
     * with them. The other IDs are only used here.
     */
    const val NOTI_ID_BACKUP_SERVICE = 10001
    internal const val NOTI_ID_RELEASE_SPACE_SERVICE = 10002
    private const val NOTI_ID_NEW_SRC_DETECTED = 10003
    private const val NOTI_ID_BACKUP_TIMEOUT = 10005
    const val NOTI_ID_BACKUP_SCANNING = 10004

    private const val BACKUP_CHANNEL_GROUP_ID = "notification_channel_group_photo_backup"


    /**
     * Every channel creation in this object goes through this property. The group registration in
     * also therefore runs once, before the first channel is added to the group.
     */
    private val mNotificationManager: NotificationManager by lazy {
        (SyPhotoBackup.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).also {
            // Create notification channel group for notification settings
            it.createNotificationChannelGroup(
                NotificationChannelGroup(
                    BACKUP_CHANNEL_GROUP_ID,
                    SyPhotoBackup.appContext.getString(R.string.str_noti_channel_group_backup)
                )
            )
        }
    }

    /**
     * Shares generateNotification with the service notification below. Only the channel ID and the
     * text differ.
     */
    fun getBackupScanningNotification(context: Context): Notification {
        return generateNotification(
            context, CHANNEL_ID_BACKUP_SCANNING, context.getString(R.string.str_backup_scanning)
        )
    }

    fun getBackupServiceNotification(context: Context): Notification {
        return generateNotification(
            context, CHANNEL_ID_BACKUP_SERVICE, context.getString(R.string.str_backup_in_process)
        )
    }

    /**
     * Used for the scanning and in-progress notifications. The channel has minimum importance, no
     * sound and no badge, and the builder is marked silent.
     */
    @Suppress("SameParameterValue")
    private fun generateNotification(
        context: Context,
        channelId: String,
        notificationTitle: String
    ): Notification {

        val channel = NotificationChannel(
            channelId,
            context.getString(R.string.str_noti_channel_photo_backup),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            setSound(null, null)
            @Suppress("DEPRECATION")
            setVibrationPattern(longArrayOf(Notification.DEFAULT_ALL.toLong()))
            @Suppress("DEPRECATION")
            enableVibration(true)
            setShowBadge(false)
            group = BACKUP_CHANNEL_GROUP_ID
        }

        mNotificationManager.createNotificationChannel(channel)

        return SyPhotoBackup.newNotificationBuilder(channelId)
            .setContentText(notificationTitle)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setVibrate(longArrayOf(Notification.DEFAULT_ALL.toLong()))
            .setNotificationSilent()
            .build()
    }

    /**
     * Posts under its own low-importance channel and ID, so it does not replace the service
     * notification. It cancels itself when tapped, and cancelBackupServiceTimeoutNotification
     * removes it.
     */
    fun notifyBackupServiceTimeout(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID_BACKUP_TIMEOUT,
            context.getString(R.string.str_noti_channel_photo_backup),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            group = BACKUP_CHANNEL_GROUP_ID
        }
        mNotificationManager.createNotificationChannel(channel)

        // When the config supplies no intent, this is null and the notification is posted without
        // a tap action.
        val pendingIntent = SyPhotoBackup.notificationConfig.getOnPhotoBackupTimeoutIntent()?.let {
            it.createActivityPendingIntent(
                context,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val builder = SyPhotoBackup.newNotificationBuilder(CHANNEL_ID_BACKUP_TIMEOUT)
            .setContentText(context.getString(R.string.str_photo_backup_fgs_on_timeout))
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)

        // set pending intent if it's not null
        pendingIntent?.let {
            builder.setContentIntent(it)
        }

        val notification = builder.build()

        notify(NOTI_ID_BACKUP_TIMEOUT, notification)
    }

    /**
     * Asks whether the folder at path should be added. No and Yes are broadcasts to
     * PBBroadcastReceiver that carry the path. Because of the single fixed ID, a later call
     * replaces an earlier prompt that is still showing.
     */
    fun notifyNewSrcFound(context: Context, path: String) {

        // Both action intents use request code 0 with FLAG_UPDATE_CURRENT. If an equal
        // PendingIntent already exists, its extras are replaced, so the buttons act on the latest
        // path.
        val pendingIntentNo = PendingIntent.getBroadcast(
            context,
            0,
            PBBroadcastReceiver.getIgnoreIntent(context, path),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val pendingIntentYes = PendingIntent.getBroadcast(
            context,
            0,
            PBBroadcastReceiver.getAddIntent(context, path),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val pendingIntent = SyPhotoBackup.notificationConfig.getOnNewSourceFoundIntent()?.let {
            it.createActivityPendingIntent(
                context,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // The folder name from FileUtils.getFolderName(path) fills the placeholder in the prompt
        // string. The text appears in the expanded BigTextStyle body.
        val textDesc =
            String.format(
                context.getString(R.string.str_ask_to_add_source),
                FileUtils.getFolderName(path)
            )

        val channel = NotificationChannel(
            CHANNEL_ID_NEW_SRC_DETECTED,
            context.getString(R.string.str_noti_channel_new_src),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            group = BACKUP_CHANNEL_GROUP_ID
        }

        mNotificationManager.createNotificationChannel(channel)

        // Actions appear in the order they are added, so No comes before Yes. Both use the icon
        // from notificationConfig.
        val builder = SyPhotoBackup.newNotificationBuilder(CHANNEL_ID_NEW_SRC_DETECTED)
            .setContentText(context.getString(R.string.str_found_new_source))
            .setStyle(NotificationCompat.BigTextStyle().bigText(textDesc))
            .addAction(
                SyPhotoBackup.notificationConfig.getIconResId(),
                context.getString(R.string.str_no),
                pendingIntentNo
            )
            .addAction(
                SyPhotoBackup.notificationConfig.getIconResId(),
                context.getString(R.string.str_yes),
                pendingIntentYes
            )
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)

        // set pending intent if it's not null
        pendingIntent?.let {
            builder.setContentIntent(it)
        }

        val notification = builder.build()

        notify(NOTI_ID_NEW_SRC_DETECTED, notification)
    }

    fun cancelNewSrcFoundNotification() {
        mNotificationManager.cancel(NOTI_ID_NEW_SRC_DETECTED)
    }

    fun cancelBackupServiceTimeoutNotification() {
        mNotificationManager.cancel(NOTI_ID_BACKUP_TIMEOUT)
    }

    /**
     * Only prepares the channel and returns an unbuilt builder. The caller finishes it and posts
     * it, for example through notify with NOTI_ID_RELEASE_SPACE_SERVICE.
     */
    fun getReleaseSpaceBuilder(context: Context): NotificationCompat.Builder {
        // Create NotificationChannel for release space notification
        val channel = NotificationChannel(
            CHANNEL_ID_RELEASE_SPACE_SERVICE,
            context.getString(R.string.str_noti_channel_freeup_space),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            group = BACKUP_CHANNEL_GROUP_ID
        }
        mNotificationManager.createNotificationChannel(channel)

        return SyPhotoBackup.newNotificationBuilder(CHANNEL_ID_RELEASE_SPACE_SERVICE)
    }

    /**
     * Going through mNotificationManager makes sure the channel group exists, even when the
     * notification was built elsewhere.
     */
    fun notify(id: Int, notification: Notification) {
        mNotificationManager.notify(id, notification)
    }
}
