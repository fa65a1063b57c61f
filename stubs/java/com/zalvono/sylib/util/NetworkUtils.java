// Stand-in for the maker's sylib util library: NetworkUtils, whether the device has an active
// network connection (Wi-Fi, cellular or Ethernet), read from ConnectivityManager.
package com.zalvono.sylib.util;

import android.content.Context;

import com.zalvono.sylib.utilities.util.NetworkUtil;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.isNetworkConnected(context);
    }
}
