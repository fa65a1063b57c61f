// Stand-in for the maker's syhttp3 library (not available): CipherPersistentCookieStore, the
// PersistentCookieStore whose stored values are encrypted with the app's key (KeyStoreHelper,
// AES-GCM), so the session cookies are not kept in plain text.
package com.zalvono.sylibx.syhttp3.cookieStore;

import android.content.Context;

import com.zalvono.sylib.security.KeyStoreHelper;

public class CipherPersistentCookieStore extends PersistentCookieStore {
    /** Name of the preferences file of the encrypted store. */
    public static final String DEFAULT_CIPHER_PREFS_NAME = "synoCookieStore";

    public CipherPersistentCookieStore(Context context) {
        this(context, DEFAULT_CIPHER_PREFS_NAME);
    }

    public CipherPersistentCookieStore(Context context, String prefsName) {
        super(context, prefsName);
    }

    /** A value that does not decrypt (e.g. a plain one) reads as no cookie. */
    @Override
    protected String decodeValue(String stored) {
        return KeyStoreHelper.get(mContext).decryptAsString(stored, null);
    }

    @Override
    protected String encodeValue(String json) {
        return KeyStoreHelper.get(mContext).encryptAndEncode(json);
    }
}
