package com.zalvono.DSfile.photobackup

import android.content.Context
import android.content.Intent
import com.zalvono.DSfile.R
import com.zalvono.DSfile.activities.MainActivity
import com.zalvono.DSfile.util.Common
import com.zalvono.syphotobackup.core.NotificationConfig

/**
 * The app's look of the photo backup notifications: its name as title, the notification icon in
 * the primary color. Tapping a new-folder or time-out notification opens the photo backup page.
 */
class PBNotificationConfig(context: Context) : NotificationConfig(
    R.string.app_name,
    R.drawable.notification_icon,
    context.getColor(R.color.primary_color)
) {
    private val mAppContext: Context = context.applicationContext

    override fun getOnNewSourceFoundIntent(): Intent {
        return getPhotoBackupPageIntent()
    }

    override fun getOnPhotoBackupTimeoutIntent(): Intent {
        return getPhotoBackupPageIntent()
    }

    private fun getPhotoBackupPageIntent(): Intent {
        return Intent(mAppContext, MainActivity::class.java)
            .setAction(Common.ACTION_MAIN)
            .putExtra(Common.KEY_SELECT_PAGE, MainActivity.MODE_PHOTO_BACKUP)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
