// Stand-in for the maker's sylib security library (not available): KeyStoreHelper, which
// encrypts the app's secrets (saved passwords, cookies) with one AES-256 key in AES/GCM. The key
// lives in the Android key store where the device has one; where it has none (e.g. a JVM host)
// it is kept in the app's private preferences.
package com.zalvono.sylib.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.zalvono.sylib.security.data.CipherData;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreHelper {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "sylib_default_key";
    private static final String PREFS_NAME = "sylib_key_store_helper";
    private static final String PREFS_KEY = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;
    private static final int IV_BYTES = 12;

    private static volatile KeyStoreHelper sDefault;

    private final SecretKey mKey;
    private final SecureRandom mRandom = new SecureRandom();

    private KeyStoreHelper(SecretKey key) {
        mKey = key;
    }

    public static void initDefaultSingleton(Context context) {
        get(context);
    }

    public static KeyStoreHelper get(Context context) {
        if (sDefault == null) {
            synchronized (KeyStoreHelper.class) {
                if (sDefault == null) {
                    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                    sDefault = new KeyStoreHelper(loadKey(app));
                }
            }
        }
        return sDefault;
    }

    private static SecretKey loadKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(256)
                        .build());
                return generator.generateKey();
            }
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        } catch (Exception | LinkageError noKeyStore) {
            return loadKeyFromPrefs(context);
        }
    }

    private static SecretKey loadKeyFromPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREFS_KEY, null);
        byte[] raw;
        if (stored != null) {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        } else {
            raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            prefs.edit().putString(PREFS_KEY, Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        }
        return new SecretKeySpec(raw, "AES");
    }

    /** @return null when the text is null or cannot be encrypted */
    public CipherData encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, iv));
            return new CipherData(iv, cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** @return the text form of encrypt(plainText), or null */
    public String encryptAndEncode(String plainText) {
        CipherData data = encrypt(plainText);
        return data == null ? null : data.getEncoded();
    }

    /** @return the plain text, or defaultValue when the data does not decrypt with this key */
    public String decryptAsString(CipherData data, String defaultValue) {
        if (data == null) {
            return defaultValue;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, data.getIv()));
            return new String(cipher.doFinal(data.getCipherText()), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public String decryptAsString(String encoded, String defaultValue) {
        return decryptAsString(CipherData.fromEncoded(encoded), defaultValue);
    }

    /** @return the plain text, or null when the text does not decrypt */
    public String decryptAsString(String encoded) {
        return decryptAsString(encoded, null);
    }
}
