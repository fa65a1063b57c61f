// Stand-in for Fabric's Crashlytics (not served by any registry): logException keeps what it is
// handed, readable with getLoggedExceptions(); nothing is sent anywhere.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Crashlytics {
    private static final List<Throwable> sExceptions = new ArrayList<>();

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        synchronized (sExceptions) {
            sExceptions.add(throwable);
        }
    }

    /** Stand-in only: the exceptions handed so far. */
    public static List<Throwable> getLoggedExceptions() {
        synchronized (sExceptions) {
            return Collections.unmodifiableList(new ArrayList<>(sExceptions));
        }
    }
}
