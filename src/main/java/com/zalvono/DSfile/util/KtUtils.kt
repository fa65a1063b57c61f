/*
 * Helpers for Android device and app state: whether Google Play services is usable, syncing a
 * consent flag into UDCHelper, whether the app is background-restricted, and whether a network is
 * connected. showPowerSettingHint links two of them: if checkPowerSetting reports a restriction,
 * it shows a dialog that can open this app's settings page; otherwise it runs the action at once.
 * Either way the action runs at most once.
 */
package com.zalvono.DSfile.util

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.zalvono.DSfile.R
import com.zalvono.DSfile.provider.ObjectProvider
import com.zalvono.sylib.gdpr.AgreementInfo

object KtUtils {

    /**
     * Returns true if GooglePlayServices is installed.
     */
    @JvmStatic
    fun isGMSAvailable(context: Context): Boolean {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    @JvmStatic
    fun checkGDPRAgree(context: Context, info: AgreementInfo) {
        // Read the old state before overwriting it, so the alert shows only when consent goes from
        // enabled to disabled.
        val previous = UDCHelper.isEnabled()
        val current = info.isAgreeFirebase
        UDCHelper.setEnabled(current)

        if (!current && previous) {
            UDCHelper.showDisableAlertDialog(context)
        }
    }

    @JvmStatic
    fun checkPowerSetting(context: Context): Boolean {
        // isBackgroundRestricted exists only from API 28, so older devices, or a missing service,
        // give false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                ContextCompat.getSystemService(context, ActivityManager::class.java)?.isBackgroundRestricted ?: false
    }

    @JvmStatic
    private fun provideAlertDialog(context: Context, action: Runnable?) {
        ObjectProvider.providerAlertDialogBuilder(context)
                .setMessage(R.string.message_power_setting)
                .setPositiveButton(R.string.str_ok, null)
                .setNeutralButton(R.string.settings) { _, _ ->
                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The "package" scheme URI makes the settings intent open this app's own
                        // details page.
                        data = Uri.fromParts("package", context.packageName, null)
                    }.run {
                        context.startActivity(this)
                    }
                }
                .setOnDismissListener {
                    // Runs on any dismissal, whichever button closed the dialog.
                    action?.run()
                }
                .show()
    }

    @JvmStatic
    fun showPowerSettingHint(context: Context, action: Runnable?) {
        if (checkPowerSetting(context)) {
            provideAlertDialog(context, action)
        } else {
            action?.run()
        }
    }

    @JvmStatic
    fun isConnected(context: Context): Boolean {
        // A missing service or no active network returns false.
        return ContextCompat
                .getSystemService(context, ConnectivityManager::class.java)
                ?.activeNetworkInfo
                ?.run {
                    this.isConnected
                } ?: false
    }
}
