// Stand-in for Firebase Remote Config (not served by any registry). The "server side" is a set of
// values kept for the run (setRemoteValuesForRun); fetchAndActivate makes them the active values
// and completes at once, with true when that changed something. Tasks are the served
// play-services-tasks ones.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;
    private static final Map<String, String> sRemoteValues = new HashMap<>();

    private final Map<String, String> mActiveValues = new HashMap<>();
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /** Stand-in only: the values a fetch finds on the "server" during this run. */
    public static void setRemoteValuesForRun(Map<String, ?> values) {
        synchronized (sRemoteValues) {
            sRemoteValues.clear();
            if (values != null) {
                for (Map.Entry<String, ?> e : values.entrySet()) {
                    sRemoteValues.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
        return Tasks.forResult(null);
    }

    /** Completes with true when the fetched values differ from the active ones. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched;
        synchronized (sRemoteValues) {
            fetched = new HashMap<>(sRemoteValues);
        }
        boolean changed = !fetched.equals(mActiveValues);
        mActiveValues.clear();
        mActiveValues.putAll(fetched);
        return Tasks.forResult(changed);
    }

    /** 0 for an absent key or a value that is not a number. */
    public synchronized long getLong(String key) {
        String value = mActiveValues.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
