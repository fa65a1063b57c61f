// Stand-in for the maker's sylib trust-device library (not available): TrustDeviceManager keeps
// the device id ("did") that the server hands out at an OTP login with "trust this device", one
// per server host and account, encrypted with KeyStoreHelper in private preferences, so the next
// login can send it instead of a new OTP code.
package com.zalvono.sylib.trustdevice;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvono.sylib.security.KeyStoreHelper;

import java.util.Locale;
import java.util.Map;

public final class TrustDeviceManager {
    private static final String PREFS_NAME = "sylib_trust_device";
    /** Plain preferences of the earlier trust-device helper, moved over by migrateFromHelper. */
    private static final String OLD_HELPER_PREFS_NAME = "TrustDeviceHelper";

    private static volatile TrustDeviceManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private TrustDeviceManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TrustDeviceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TrustDeviceManager.class) {
                if (sInstance == null) {
                    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                    sInstance = new TrustDeviceManager(app);
                }
            }
        }
        return sInstance;
    }

    /** Moves device ids kept in plain text by the earlier helper into this (encrypted) store. */
    public static void migrateFromHelper(Context context) {
        SharedPreferences old = context.getSharedPreferences(OLD_HELPER_PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> all = old.getAll();
        if (all.isEmpty()) {
            return;
        }
        TrustDeviceManager manager = getInstance(context);
        SharedPreferences.Editor editor = manager.mPrefs.edit();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getValue() instanceof String && !manager.mPrefs.contains(entry.getKey())) {
                editor.putString(entry.getKey(), KeyStoreHelper.get(context).encryptAndEncode((String) entry.getValue()));
            }
        }
        editor.commit();
        old.edit().clear().commit();
    }

    private static String keyOf(String host, String account) {
        return (host == null ? "" : host.toLowerCase(Locale.ROOT)) + "|" + (account == null ? "" : account);
    }

    /** @return the stored device id, or null */
    public String getDeviceId(String host, String account) {
        String stored = mPrefs.getString(keyOf(host, account), null);
        return stored == null ? null : KeyStoreHelper.get(mContext).decryptAsString(stored, null);
    }

    public void addDeviceId(String host, String account, String deviceId) {
        mPrefs.edit().putString(keyOf(host, account), KeyStoreHelper.get(mContext).encryptAndEncode(deviceId)).apply();
    }
}
