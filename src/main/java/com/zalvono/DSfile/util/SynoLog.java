/*
 * Adds the tag and the caller's source line number to each message and forwards it to SyLog at the
 * matching level (d, i or e). The constant DEBUG_DS_PHOTO gates every method.
 */
package com.zalvono.DSfile.util;

import com.zalvono.sylibx.applog.core.SyLog;

public class SynoLog {
    private static final boolean DEBUG_DS_PHOTO = true;

    private static final String LOG_TAG = "Synology";

    public static void d(String TAG, String msg) {
        if (DEBUG_DS_PHOTO) {
            SyLog.d("[" + TAG + "(" + getLineNumber() + ")] " + msg);
        }
    }

    /**
     * The fixed stack index 4 relies on this exact call depth, reached through one of the logging
     * methods. Calling it from any other depth reports the line of a different frame.
     */
    private static int getLineNumber() {
        return Thread.currentThread().getStackTrace()[4].getLineNumber();
    }

    public static void i(String TAG, String msg) {
        if (DEBUG_DS_PHOTO) {
            SyLog.i("[" + TAG + "(" + getLineNumber() + ")] " + msg);
        }
    }

    public static void e(String TAG, String msg) {
        if (DEBUG_DS_PHOTO) {
            SyLog.e("[" + TAG + "(" + getLineNumber() + ")] " + msg);
        }
    }
    public static void e(String TAG, String msg, Throwable tr) {
        if (DEBUG_DS_PHOTO) {
            SyLog.e("[" + TAG + "(" + getLineNumber() + ")] " + msg, tr);
        }
    }
}
