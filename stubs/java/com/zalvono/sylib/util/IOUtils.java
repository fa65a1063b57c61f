// Stand-in for the maker's sylib util library: IOUtils.closeSilently, closing a stream or cursor
// and ignoring a null argument or a failure to close.
package com.zalvono.sylib.util;

import java.io.Closeable;

public final class IOUtils {
    private IOUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // nothing to do
        }
    }
}
