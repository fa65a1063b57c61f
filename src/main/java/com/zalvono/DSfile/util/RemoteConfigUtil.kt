/*
 * Fetches remote configuration and applies the hole-punch timeout it carries. The value is stored
 * in PreferenceHelper and then passed to SyHttpClient. The Firebase instance is created lazily
 * with a 30-second fetch timeout, and fetching is skipped in testing mode.
 */
package com.zalvono.DSfile.util

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.zalvono.sylib.syhttp3.SyHttpClient

object RemoteConfigUtil {

    private val mRemoteConfig: FirebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().apply {
            setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder()
                    .setFetchTimeoutInSeconds(FETCH_TIMEOUT.toLong())
                    .build())
        }
    }

    @JvmStatic
    fun fetchConfigs() {
        if (UnitTestHelper.isTestingMode) {
            return
        }

        mRemoteConfig.fetchAndActivate().addOnCompleteListener {
            if (it.isSuccessful) {
                // A result of true means new values were activated. A result of false keeps the
                // stored timeout.
                if (it.result == true) {
                    PreferenceHelper.customHolePunchTimeout = mRemoteConfig.getLong(CUSTOM_HOLE_PUNCH_TIMEOUT).toInt()
                }
            } else {
                // A failed fetch resets the timeout to 0.
                PreferenceHelper.customHolePunchTimeout = 0
            }

            // Runs after success or failure, so the client always gets the current stored value.
            SyHttpClient.setHolePunchTimeout(PreferenceHelper.customHolePunchTimeout)
        }
    }

    private const val FETCH_TIMEOUT = 30L

    private const val CUSTOM_HOLE_PUNCH_TIMEOUT = "custom_hole_punch_timeout"
}
