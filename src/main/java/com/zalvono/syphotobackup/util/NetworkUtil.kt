/*
 * Answers connectivity questions from the active network's capabilities; both public checks share
 * one private lookup and treat a missing network or missing capabilities as not connected.
 */
package com.zalvono.syphotobackup.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtil {
    fun isNetworkConnected(context: Context): Boolean {
        val capabilities = getActNetwork(context)
        // A network that has none of these three transports counts as disconnected.
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }

    fun isWifiConnected(context: Context): Boolean {
        val capabilities = getActNetwork(context)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
    }

    private fun getActNetwork(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork is null when no default network exists, so the lookup returns null there.
        return manager.activeNetwork?.let { network ->
            manager.getNetworkCapabilities(network)
        }
    }
}
