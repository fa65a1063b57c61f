// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: holds the fetch time-out.
package com.google.firebase.remoteconfig;

/**
 * Keeps only the fetch time-out (default 60 seconds); Firebase's class also holds a minimum fetch
 * interval.
 */
public class FirebaseRemoteConfigSettings {
    private final long mFetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mFetchTimeoutInSeconds = builder.mFetchTimeoutInSeconds;
    }

    public long getFetchTimeoutInSeconds() {
        return mFetchTimeoutInSeconds;
    }

    public static class Builder {
        private long mFetchTimeoutInSeconds = 60;

        public Builder setFetchTimeoutInSeconds(long duration) {
            if (duration < 0) {
                throw new IllegalArgumentException("Fetch connection timeout has to be a non-negative number.");
            }
            mFetchTimeoutInSeconds = duration;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
