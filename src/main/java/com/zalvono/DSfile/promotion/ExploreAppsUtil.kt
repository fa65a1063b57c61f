/*
 * Opens another app by package name, launching it if it is installed and otherwise sending the
 * user to get it. openApp first tries the package's launch intent. If that fails, getApp either
 * opens a download link from resources (when Utils.isChinaBuild() is true) or opens the Play Store
 * app. If the Play Store app is missing, the Play Store web page is opened instead.
 */
package com.zalvono.DSfile.promotion

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zalvono.DSfile.R
import com.zalvono.DSfile.util.Utils

object ExploreAppsUtil {
    private const val GOOGLE_PLAY_STORE_PACKAGE_NAME = "com.android.vending"
    private const val GOOGLE_PLAY_STORE_URL_BASE = "https://play.google.com/store/apps/details?id="

    /**
     * On the isChinaBuild branch, packageName is not used: the link always comes from
     * R.string.drive_download_link.
     */
    private fun getApp(activity: Activity, packageName: String) {
        if (Utils.isChinaBuild()) {
            val driveDownloadLink = activity.getString(R.string.drive_download_link)
            openUrl(activity, driveDownloadLink)
        } else {
            openPlayStore(activity, packageName)
        }
    }

    private fun openPlayStore(context: Context, packageName: String) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")
            ).apply {
                setPackage(GOOGLE_PLAY_STORE_PACKAGE_NAME)
                // NEW_TASK lets this start from a non-Activity context, and CLEAR_TASK clears the
                // task the store activity opens into.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            openUrl(context, GOOGLE_PLAY_STORE_URL_BASE + packageName)
        }
    }

    /**
     * A null context makes this do nothing. Unlike openPlayStore, this method has no catch around
     * startActivity.
     */
    private fun openUrl(context: Context?, url: String) {
        context?.let {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            ).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            it.startActivity(intent)
        }
    }

    /**
     * Returns nothing, so callers cannot tell whether the app was launched or an install page was
     * opened.
     */
    fun openApp(activity: Activity, packageName: String) {
        if (!openAppByIntentLaunch(activity, packageName)) {
            getApp(activity, packageName)
        }
    }

    /**
     * The return inside apply leaves this method, so the final return false only runs when
     * getLaunchIntentForPackage gives null. It returns true only when a launch intent exists and
     * startActivity did not throw.
     */
    private fun openAppByIntentLaunch(context: Context, packageName: String): Boolean {
        context.packageManager.getLaunchIntentForPackage(packageName)?.apply {
            `package` = null
            return try {
                context.startActivity(this)
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
        return false
    }
}
