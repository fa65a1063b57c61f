/*
 * Wraps Firebase Crashlytics calls. Collection is enabled only when the build is not a debug build
 * and the flag passed in, or UDCHelper.isEnabled(), is true. The instance is fetched again on
 * every call, and each call does nothing when it cannot be obtained.
 */
package com.zalvono.DSfile.util

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zalvono.DSfile.provider.ConfigProvider

object CrashlyticsHelper {
    /**
     * The getter runs on every access and returns null when getInstance throws
     * NullPointerException, so every caller uses a safe call.
     */
    private val instance: FirebaseCrashlytics?
        get() {
            var crashlytics: FirebaseCrashlytics? = null
            try {
                crashlytics = FirebaseCrashlytics.getInstance()
            } catch (e: NullPointerException) {
                // no op
            }
            return crashlytics
        }

    @JvmStatic
    fun init() {
        val isEnabled = !ConfigProvider.isDebugBuild && UDCHelper.isEnabled()

        instance?.setCrashlyticsCollectionEnabled(isEnabled)
    }

    @JvmStatic
    fun setEnable(enable: Boolean) {
        val isEnabled = !ConfigProvider.isDebugBuild && enable

        // When collection is being enabled, reports queued so far are deleted first, so only
        // crashes from this point on are sent.
        if (isEnabled) {
            instance?.deleteUnsentReports()
        }
        instance?.setCrashlyticsCollectionEnabled(isEnabled)
    }

    @JvmStatic
    fun log(message: String) {
        instance?.log(message)
    }

    @JvmStatic
    fun logException(e: Throwable) {
        instance?.recordException(e)
    }
}
