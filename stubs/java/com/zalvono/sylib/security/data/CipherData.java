// Stand-in for the maker's sylib security library (not available): CipherData, an AES-GCM
// ciphertext with its IV, and its text form (base64 of IV and ciphertext, joined by ':').
package com.zalvono.sylib.security.data;

import android.util.Base64;

public final class CipherData {
    private final byte[] mIv;
    private final byte[] mCipherText;

    public CipherData(byte[] iv, byte[] cipherText) {
        mIv = iv;
        mCipherText = cipherText;
    }

    public byte[] getIv() {
        return mIv;
    }

    public byte[] getCipherText() {
        return mCipherText;
    }

    public String getEncoded() {
        return Base64.encodeToString(mIv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mCipherText, Base64.NO_WRAP);
    }

    /** @return null when the text is not in the form getEncoded makes */
    public static CipherData fromEncoded(String encoded) {
        if (encoded == null) {
            return null;
        }
        int colon = encoded.indexOf(':');
        if (colon <= 0 || colon == encoded.length() - 1) {
            return null;
        }
        try {
            return new CipherData(Base64.decode(encoded.substring(0, colon), Base64.NO_WRAP),
                    Base64.decode(encoded.substring(colon + 1), Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
