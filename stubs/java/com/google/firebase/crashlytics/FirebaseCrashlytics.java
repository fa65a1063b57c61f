// Stand-in for Firebase Crashlytics: keeps the collection switch, the log lines and the
// exceptions it is handed, so a run can read them back. Reports recorded while collection is off
// stay unsent until deleteUnsentReports drops them; nothing is sent anywhere.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;

    private final List<String> mLogs = new ArrayList<>();
    private final List<Throwable> mSent = new ArrayList<>();
    private final List<Throwable> mUnsent = new ArrayList<>();
    private boolean mCollectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    /** Turning collection on "sends" the reports kept while it was off. */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
        if (enabled) {
            mSent.addAll(mUnsent);
            mUnsent.clear();
        }
    }

    public synchronized void deleteUnsentReports() {
        mUnsent.clear();
    }

    public synchronized void log(String message) {
        mLogs.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        if (mCollectionEnabled) {
            mSent.add(throwable);
        } else {
            mUnsent.add(throwable);
        }
    }

    /** Stand-in only: whether collection is on. */
    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return mCollectionEnabled;
    }

    /** Stand-in only: the log lines handed so far. */
    public synchronized List<String> getLogs() {
        return Collections.unmodifiableList(new ArrayList<>(mLogs));
    }

    /** Stand-in only: every exception handed so far and not deleted, sent or unsent. */
    public synchronized List<Throwable> getRecordedExceptions() {
        List<Throwable> all = new ArrayList<>(mSent);
        all.addAll(mUnsent);
        return Collections.unmodifiableList(all);
    }
}
