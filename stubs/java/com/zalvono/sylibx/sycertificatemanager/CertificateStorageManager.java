// Stand-in for the maker's certificate-manager library (not available): CertificateStorageManager
// remembers the server certificates the user chose to trust, per server address as the user typed
// it (an entry "<address>|<SHA-256 fingerprint>" holding the certificate's DER in base64, in
// private preferences), and whether the certificate of the server in use is valid without that
// (signed by a trusted authority for its host name).
package com.zalvono.sylibx.sycertificatemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;

public final class CertificateStorageManager {
    private static final String PREFS_NAME = "sylib_trusted_certificates";

    private static volatile boolean sIsLegalCertificate = true;

    private CertificateStorageManager() {
    }

    public static boolean isLegalCertificate() {
        return sIsLegalCertificate;
    }

    public static void setIsLegalCertificate(boolean isLegal) {
        sIsLegalCertificate = isLegal;
    }

    public static boolean isTrusted(Context context, String address, X509Certificate certificate) {
        return prefs(context).contains(keyOf(address, fingerprint(certificate)));
    }

    public static void trust(Context context, String address, X509Certificate certificate) {
        try {
            addTrusted(context, address, Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Trusts a certificate given as base64 DER (e.g. one shared by another app). */
    static void addTrusted(Context context, String address, String base64Der) {
        byte[] der = Base64.decode(base64Der, Base64.NO_WRAP);
        prefs(context).edit().putString(keyOf(address, fingerprint(der)), base64Der).commit();
    }

    private static String keyOf(String address, String fingerprint) {
        return address.toLowerCase(Locale.ROOT) + "|" + fingerprint;
    }

    /** Upper-case hex SHA-256 of the certificate's DER, bytes joined by ':'. */
    public static String fingerprint(X509Certificate certificate) {
        try {
            return fingerprint(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fingerprint(byte[] der) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format(Locale.ROOT, "%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
