// Storage-server stand-in of this project: a small working replacement for the network storage
// server that the app is a client of. This file is the server side of the login encryption
// (SYNO.API.Encryption getinfo, and decrypting the login field).
//
// CONTRACT (shared with the client side, stubs/java/com/zalvono/sylibx/syhttp3/util/CgiEncryption.java):
//  * getinfo answers data: {"public_key": base64 (standard alphabet, padded) of the X.509
//    SubjectPublicKeyInfo DER of the server's RSA-2048 public key, "cipherkey": "__cIpHeRtExT"
//    (name of the form field that carries the ciphertext), "ciphertoken": "__cIpHeRtOkEn" (name of
//    the timestamp field inside the plaintext), "server_time": epoch seconds}. These are the JSON
//    names the app's EncryptVo reads (public_key, cipherkey, ciphertoken, server_time).
//  * The login POST carries the field named <cipherkey> whose value is
//      base64( UTF-8 JSON {"key":  base64(RSA/ECB/OAEPWithSHA-256AndMGF1Padding encryption of a
//                                  random 32-byte AES key),
//                          "iv":   base64(12 random bytes),
//                          "data": base64(AES/GCM/NoPadding ciphertext, 128-bit tag appended, of
//                                  the plaintext)} )
//    (the value is form-urlencoded in the body like any other field).
//  * plaintext = application/x-www-form-urlencoded UTF-8 string of the encrypted params
//    (account, passwd, ...) followed by "&<ciphertoken>=<client epoch seconds + timeBias>".
//  * The server decrypts with its private key, parses the form, rejects the request with the auth
//    error (code 400) if the token is missing or more than 600 s away from server time, then checks
//    account/password. Plain (unencrypted) account/passwd fields are accepted too.
//  * OAEP parameters: SHA-256 digest, MGF1 over SHA-1, empty label (the JDK's defaults for that
//    transformation name); both sides pass them explicitly, since other providers differ.
//  * base64 is the standard alphabet with padding (the server also takes URL-safe or unpadded).
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Encryption {
    static final String CIPHER_KEY = "__cIpHeRtExT";
    static final String CIPHER_TOKEN = "__cIpHeRtOkEn";
    static final long MAX_SKEW_SECONDS = 600;

    private final KeyPair keyPair;

    Encryption() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            keyPair = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SYNO.API.Encryption getinfo. */
    Map<String, Object> getinfo() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("public_key", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        d.put("cipherkey", CIPHER_KEY);
        d.put("ciphertoken", CIPHER_TOKEN);
        d.put("server_time", System.currentTimeMillis() / 1000);
        return d;
    }

    private static byte[] b64(String s) {
        // Tolerate a '+' that became a space, URL-safe alphabet and missing padding.
        String t = s.trim().replace(' ', '+').replace('-', '+').replace('_', '/');
        return Base64.getMimeDecoder().decode(t);
    }

    /**
     * Decrypts the cipher field and returns its form parameters (without the token).
     *
     * @throws ApiException 400 when the field cannot be decrypted or the token is stale
     */
    Map<String, List<String>> decrypt(String fieldValue) throws ApiException {
        Map<String, List<String>> form = new LinkedHashMap<>();
        try {
            JsonObject o = JsonParser.parseString(new String(b64(fieldValue), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(), new OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
            byte[] aesKey = rsa.doFinal(b64(o.get("key").getAsString()));
            byte[] iv = b64(o.get("iv").getAsString());
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            byte[] plain = gcm.doFinal(b64(o.get("data").getAsString()));
            Http.parseForm(new String(plain, StandardCharsets.UTF_8), form);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new ApiException(ApiException.LOGIN_FAILED);
        }
        List<String> token = form.remove(CIPHER_TOKEN);
        if (token == null || token.isEmpty()) {
            throw new ApiException(ApiException.LOGIN_FAILED);
        }
        try {
            long t = Long.parseLong(token.get(0).trim());
            long now = System.currentTimeMillis() / 1000;
            if (Math.abs(now - t) > MAX_SKEW_SECONDS) {
                throw new ApiException(ApiException.LOGIN_FAILED);
            }
        } catch (NumberFormatException e) {
            throw new ApiException(ApiException.LOGIN_FAILED);
        }
        return form;
    }
}
