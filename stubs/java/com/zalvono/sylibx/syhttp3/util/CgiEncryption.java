// Stand-in for the maker's syhttp3 library (not available): CgiEncryption, the client side of the
// login-field encryption. CONTRACT (shared with the storage-server stand-in,
// stubs/server/java/stubserver/Encryption.java):
//  * getinfo gives public_key = base64 of the X.509 SubjectPublicKeyInfo DER of an RSA key
//    (setPublicKeyFromB64PKCS), cipherkey = name of the form field that carries the ciphertext
//    (setCipherText / getCipherText) and ciphertoken = name of the timestamp field
//    (setCipherToken); setTimeBias takes the seconds the server clock is ahead of the device.
//  * encryptFromParamList returns a list whose first pair is (cipherkey, value) with
//    value = base64( UTF-8 JSON {"key":  base64(RSA/ECB/OAEPWithSHA-256AndMGF1Padding of a
//                                            random 32-byte AES key),
//                                "iv":   base64(12 random bytes),
//                                "data": base64(AES/GCM/NoPadding, 128-bit tag, of the plaintext)} )
//    and plaintext = application/x-www-form-urlencoded UTF-8 of the given pairs in order, followed
//    by "&<ciphertoken>=<device epoch seconds + timeBias>".
//  * OAEP is SHA-256 with MGF1 over SHA-1 (the JDK's defaults for that name); the parameters are
//    given explicitly, because other providers (e.g. Conscrypt on Android) default MGF1 to SHA-256.
//  * base64 is the standard alphabet with padding, on one line.
package com.zalvono.sylibx.syhttp3.util;

import android.util.Base64;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;

public class CgiEncryption {
    private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";

    private final SecureRandom mRandom = new SecureRandom();
    private PublicKey mPublicKey;
    private String mCipherText;
    private String mCipherToken;
    private int mTimeBias;

    /**
     * @param b64Key base64 of an X.509 SubjectPublicKeyInfo DER RSA public key
     * @throws IOException when the text is no such key
     */
    public void setPublicKeyFromB64PKCS(String b64Key) throws IOException {
        try {
            byte[] der = Base64.decode(b64Key, Base64.DEFAULT);
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new IOException("not an RSA public key", e);
        }
    }

    public void setCipherText(String cipherText) {
        mCipherText = cipherText;
    }

    public String getCipherText() {
        return mCipherText;
    }

    public void setCipherToken(String cipherToken) {
        mCipherToken = cipherToken;
    }

    /** Seconds the server clock is ahead of the device (negative when behind). */
    public void setTimeBias(int timeBias) {
        mTimeBias = timeBias;
    }

    /**
     * Encrypts the pairs (plus the time token) into one field.
     *
     * @return a list whose first pair is (cipher text field name, encrypted value)
     * @throws IOException when no public key is set or the platform lacks the ciphers
     */
    public List<Pair<String, String>> encryptFromParamList(List<Pair<String, String>> params) throws IOException {
        if (mPublicKey == null) {
            throw new IOException("no public key");
        }
        StringBuilder plain = new StringBuilder();
        for (Pair<String, String> param : params) {
            if (plain.length() > 0) {
                plain.append('&');
            }
            plain.append(formEncode(param.getFirst())).append('=').append(formEncode(param.getSecond()));
        }
        long token = System.currentTimeMillis() / 1000 + mTimeBias;
        if (plain.length() > 0) {
            plain.append('&');
        }
        plain.append(formEncode(mCipherToken)).append('=').append(token);

        try {
            byte[] aesKey = new byte[32];
            mRandom.nextBytes(aesKey);
            byte[] iv = new byte[12];
            mRandom.nextBytes(iv);

            Cipher aes = Cipher.getInstance(AES_TRANSFORMATION);
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            byte[] data = aes.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));

            Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
            rsa.init(Cipher.ENCRYPT_MODE, mPublicKey, OAEP_SPEC);
            byte[] wrappedKey = rsa.doFinal(aesKey);

            JsonObject json = new JsonObject();
            json.addProperty("key", b64(wrappedKey));
            json.addProperty("iv", b64(iv));
            json.addProperty("data", b64(data));
            String value = b64(json.toString().getBytes(StandardCharsets.UTF_8));

            List<Pair<String, String>> result = new ArrayList<>();
            result.add(new Pair<>(mCipherText, value));
            return result;
        } catch (GeneralSecurityException e) {
            throw new IOException("encryption failed", e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static String formEncode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
