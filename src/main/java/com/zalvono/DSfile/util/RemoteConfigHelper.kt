/*
 * Fetches remote config values and copies custom_hole_punch_timeout into the stored hole-punch
 * timeout, then passes that timeout to SyHttpClient. fetchConfigs drives the flow through instance
 * and PreferenceHelper.customHolePunchTimeout, so the timeout in use always comes from the
 * preference, not straight from the remote value.
 */
package com.zalvono.DSfile.util

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.zalvono.DSfile.app.App
import com.zalvono.sylibx.syhttp3.SyHttpClient

object RemoteConfigHelper {
    private var mRemoteConfig: FirebaseRemoteConfig? = null

    private const val CUSTOM_HOLE_PUNCH_TIMEOUT = "custom_hole_punch_timeout"

    private const val FETCH_TIMEOUT = 30L

    /**
     * Initializes FirebaseApp with the app context, then takes the FirebaseRemoteConfig singleton
     * and requests a 30-second fetch timeout. The settings call runs asynchronously and is not
     * awaited.
     */
    private val instance: FirebaseRemoteConfig get() {
        mRemoteConfig?.let { return it }

        FirebaseApp.initializeApp(App.getContext())
        return FirebaseRemoteConfig.getInstance().also { remoteConfig ->
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(FETCH_TIMEOUT)
                .build()
            remoteConfig.setConfigSettingsAsync(configSettings)
        }
    }

    @JvmStatic
    fun fetchConfigs() {
        instance.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A successful fetch with result false activated nothing new, so the earlier
                // stored timeout is kept, while a failed fetch resets it to 0. Either way, the
                // stored value is then handed to SyHttpClient.
                if (task.result == true) {
                    PreferenceHelper.customHolePunchTimeout = instance.getLong(CUSTOM_HOLE_PUNCH_TIMEOUT).toInt()
                }
            } else {
                PreferenceHelper.customHolePunchTimeout = 0
            }
            SyHttpClient.setHolePunchTimeout(PreferenceHelper.customHolePunchTimeout)
        }
    }
}
