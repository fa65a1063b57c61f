// Stand-in for the maker's syhttp3 library (not available): RelayCommon, small shared helpers of
// the relay classes.
package com.zalvono.sylibx.syhttp3.relay.utils;

public final class RelayCommon {
    private RelayCommon() {
    }

    public static boolean isHttps(String protocol) {
        return "https".equalsIgnoreCase(protocol);
    }
}
