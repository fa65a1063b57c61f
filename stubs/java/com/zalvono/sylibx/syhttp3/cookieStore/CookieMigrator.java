// Stand-in for the maker's syhttp3 library (not available): CookieMigrator, which moves the
// cookies of a plain PersistentCookieStore file into an encrypted one
// (CipherPersistentCookieStore) and records per store which migration version has been done.
package com.zalvono.sylibx.syhttp3.cookieStore;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvono.sylib.security.KeyStoreHelper;

import java.util.Map;

public final class CookieMigrator {
    /** Preferences file holding the done migration version of each store. */
    public static final String PREFS_NAME = "sylibCookieMigrate";

    public static final CookieMigrator INSTANCE = new CookieMigrator();

    private CookieMigrator() {
    }

    /** True while the store's recorded version is below the given one. */
    public boolean isNeedMigrate(Context context, String storeKey, int version) {
        return prefs(context).getInt(storeKey, 0) < version;
    }

    public void updateCookieVersion(Context context, String storeKey, int version) {
        prefs(context).edit().putInt(storeKey, version).commit();
    }

    /**
     * Copies every cookie of the plain preferences file into the cipher one, encrypting each value
     * as CipherPersistentCookieStore stores it. Cookies already in the cipher file are kept.
     */
    public void migrateToCipherPrefs(Context context, String plainPrefsName, String cipherPrefsName,
                                     boolean deletePlain) {
        SharedPreferences plain = context.getSharedPreferences(plainPrefsName, Context.MODE_PRIVATE);
        SharedPreferences cipher = context.getSharedPreferences(cipherPrefsName, Context.MODE_PRIVATE);
        KeyStoreHelper helper = KeyStoreHelper.get(context);
        SharedPreferences.Editor editor = cipher.edit();
        for (Map.Entry<String, ?> entry : plain.getAll().entrySet()) {
            if (!(entry.getValue() instanceof String) || cipher.contains(entry.getKey())) {
                continue;
            }
            String encrypted = helper.encryptAndEncode((String) entry.getValue());
            if (encrypted != null) {
                editor.putString(entry.getKey(), encrypted);
            }
        }
        editor.commit();
        if (deletePlain) {
            plain.edit().clear().commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
