// Stand-in for the maker's passcode library: PassCodeSettings, the app's passcode. The code is
// kept only as a salted PBKDF2 hash in the app's own SharedPreferences; whether the lock is on is
// the "passcode_enable" entry of the default SharedPreferences (the settings screen watches it).
package com.zalvono.sylibx.passcode.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PassCodeSettings {
    public static final String KEY_PASSCODE_ENABLE = "passcode_enable";

    private static final String PREFS = "sylibx_passcode";
    private static final String KEY_HASH = "hash";
    private static final String KEY_SALT = "salt";
    private static final String KEY_ALGORITHM = "algorithm";
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    private PassCodeSettings() {
    }

    /** True when the lock is switched on and a code is set. */
    public static boolean getPassCodeEnable() {
        Context context = SynoContextProvider.get();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PASSCODE_ENABLE, false)
                && prefs(context).contains(KEY_HASH);
    }

    /** Keeps the hash of a new code and switches the lock on. */
    public static void setPassCode(Context context, String code) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String algorithm = algorithm();
        byte[] hash = hash(code, salt, algorithm);
        prefs(context).edit()
                .putString(KEY_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_ALGORITHM, algorithm)
                .commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_PASSCODE_ENABLE, true).commit();
    }

    /** Whether the code matches the one set. */
    public static boolean verify(Context context, String code) {
        SharedPreferences prefs = prefs(context);
        String hash = prefs.getString(KEY_HASH, null);
        String salt = prefs.getString(KEY_SALT, null);
        if (hash == null || salt == null || code == null) {
            return false;
        }
        byte[] expected = Base64.decode(hash, Base64.NO_WRAP);
        byte[] actual = hash(code, Base64.decode(salt, Base64.NO_WRAP),
                prefs.getString(KEY_ALGORITHM, algorithm()));
        return MessageDigest.isEqual(expected, actual);
    }

    /** Forgets the code and switches the lock off. */
    public static void clearPassCode(Context context) {
        prefs(context).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_PASSCODE_ENABLE, false).commit();
    }

    private static String algorithm() {
        try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return "PBKDF2WithHmacSHA256";
        } catch (NoSuchAlgorithmException e) {
            return "PBKDF2WithHmacSHA1";
        }
    }

    private static byte[] hash(String code, byte[] salt, String algorithm) {
        PBEKeySpec spec = new PBEKeySpec(code.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
