/*
 * Replaces the process-wide default TLS socket factory and hostname verifier that
 * HttpsURLConnection uses, and can put back the defaults that were in place when the object was
 * built. The constructor takes a snapshot of those defaults, and bypassSSL chooses which factory
 * and verifier to install.
 */
package com.zalvono.DSfile;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class BypassSSLCert {
    private SSLSocketFactory mDefaultSSLSocketFactory;
    private HostnameVerifier mDefaultHostnameVerifier;

    /**
     * The snapshot taken here is what bypassSSL(false) restores, so build this object before
     * anything changes the defaults; an instance built after a swap would capture the swapped
     * values instead.
     */
    public BypassSSLCert() {
        mDefaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        mDefaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    private static X509TrustManager getDummyTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
    }

    private static class TrustAllVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    public void bypassSSL(boolean bypass) throws Exception {
        SSLSocketFactory sslSocketFactory;
        HostnameVerifier hostnameVerifier;
        if(bypass) {
            TrustManager[] dummy = {BypassSSLCert.getDummyTrustManager()};
            SSLContext secureCtx = SSLContext.getInstance("TLS");
            // Null key and trust managers make SSLContext use the installed default managers, so
            // this branch installs a new factory from a fresh TLS context but keeps the saved
            // hostname verifier.
            secureCtx.init(null, null, new java.security.SecureRandom());
            sslSocketFactory = secureCtx.getSocketFactory();
            hostnameVerifier = mDefaultHostnameVerifier;
        } else {
            sslSocketFactory = mDefaultSSLSocketFactory;
            hostnameVerifier = mDefaultHostnameVerifier;
        }
        // These setters change static state, so every HttpsURLConnection opened afterwards in the
        // process picks up the new defaults.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }
}
