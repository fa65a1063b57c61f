package com.zalvono.lib.util;

import java.net.URL;

/**
 * Server URL made from a typed address and default ports, as the login screen makes it
 * (com.zalvono.sylib.data.SynoURL), for the photo backup and saved-login code.
 */
public class SynoURL {

    private final URL mURL;

    private SynoURL(URL url) {
        mURL = url;
    }

    /**
     * @return null when the address is not valid
     */
    public static SynoURL composeValidURL(String address, boolean isHttps, int httpPort, int httpsPort) {
        com.zalvono.sylib.data.SynoURL url = com.zalvono.sylib.data.SynoURL.composeValidURL(address, isHttps, httpPort, httpsPort);
        return url == null ? null : new SynoURL(url.getURL());
    }

    public URL getURL() {
        return mURL;
    }
}
