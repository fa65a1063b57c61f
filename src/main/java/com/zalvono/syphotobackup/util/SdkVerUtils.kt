/*
 * Wraps comparisons of Build.VERSION.SDK_INT so callers can branch on the platform level by name.
 */
package com.zalvono.syphotobackup.util

import android.os.Build

object SdkVerUtils {
    private fun isSdkVersionAfter(versionCode: Int): Boolean {
        // The check is inclusive: with SDK_INT 33, isSdk28 through isSdk33 are true and isSdk34 is
        // false.
        return Build.VERSION.SDK_INT >= versionCode
    }

    fun isSdk34(): Boolean {
        return isSdkVersionAfter(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    }

    fun isSdk33(): Boolean {
        return isSdkVersionAfter(Build.VERSION_CODES.TIRAMISU)
    }

    fun isSdk31(): Boolean {
        return isSdkVersionAfter(Build.VERSION_CODES.S)
    }

    fun isSdk30(): Boolean {
        return isSdkVersionAfter(Build.VERSION_CODES.R)
    }

    fun isSdk29(): Boolean {
        return isSdkVersionAfter(Build.VERSION_CODES.Q)
    }

    fun isSdk28(): Boolean {
        return isSdkVersionAfter(Build.VERSION_CODES.P)
    }
}
