// Stand-in for Firebase Analytics: keeps the collection switch and, while collection is on, the
// events it is handed (name and a copy of the parameters), so a run can read them back with
// getLoggedEvents(). Nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    /** One logged event. */
    public static final class Event {
        private final String mName;
        private final Bundle mParams;

        Event(String name, Bundle params) {
            mName = name;
            mParams = params;
        }

        public String getName() {
            return mName;
        }

        public Bundle getParams() {
            return mParams;
        }
    }

    private static FirebaseAnalytics sInstance;

    private final List<Event> mEvents = new ArrayList<>();
    private boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    /** Dropped while collection is off, as the real SDK collects nothing then. */
    public synchronized void logEvent(String name, Bundle params) {
        if (!mCollectionEnabled) {
            return;
        }
        mEvents.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /** Stand-in only: whether collection is on. */
    public synchronized boolean isAnalyticsCollectionEnabled() {
        return mCollectionEnabled;
    }

    /** Stand-in only: the events logged so far in this run, oldest first. */
    public synchronized List<Event> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mEvents));
    }
}
