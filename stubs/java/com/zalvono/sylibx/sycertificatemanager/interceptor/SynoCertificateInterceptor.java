// Stand-in for the maker's certificate-manager library (not available): SynoCertificateInterceptor
// checks the certificate of each HTTPS connection before a request is sent on it (the client
// itself accepts any certificate, see SyHttpClient.setVerifyCertificate(false)). A certificate
// that is valid on its own (trusted authority, host name) passes; any other passes only when the
// user has trusted exactly that certificate for the server address (as typed, else the host);
// otherwise the call fails with UntrustedCertificateException (an SSLPeerUnverifiedException),
// which CertificateUtil.handleCertificateError turns into the question to the user. The check
// runs as a network interceptor that it registers on the client it is made for.
package com.zalvono.sylibx.sycertificatemanager.interceptor;

import android.content.Context;

import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylibx.syhttp3.SyHttpClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

public class SynoCertificateInterceptor implements Interceptor {
    private final Context mContext;
    private final String mUserInputAddress;

    public SynoCertificateInterceptor(SyHttpClient client, Context context, String userInputAddress) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserInputAddress = userInputAddress;
        client.addNetworkInterceptor(this::checkConnection);
    }

    /** The check itself runs on the connection (see checkConnection). */
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    private Response checkConnection(Chain chain) throws IOException {
        Connection connection = chain.connection();
        if (connection != null && connection.socket() instanceof SSLSocket) {
            Certificate[] peer = ((SSLSocket) connection.socket()).getSession().getPeerCertificates();
            X509Certificate[] certs = new X509Certificate[peer.length];
            for (int i = 0; i < peer.length; i++) {
                certs[i] = (X509Certificate) peer[i];
            }
            String host = chain.request().url().host();
            if (isLegal(host, certs)) {
                CertificateStorageManager.setIsLegalCertificate(true);
            } else {
                CertificateStorageManager.setIsLegalCertificate(false);
                String address = mUserInputAddress == null || mUserInputAddress.isEmpty() ? host : mUserInputAddress;
                if (!CertificateStorageManager.isTrusted(mContext, address, certs[0])) {
                    throw new UntrustedCertificateException(address, certs[0]);
                }
            }
        }
        return chain.proceed(chain.request());
    }

    private static boolean isLegal(String host, X509Certificate[] chain) {
        if (chain.length == 0) {
            return false;
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    ((X509TrustManager) tm).checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                    return OkHostnameVerifier.INSTANCE.verify(host, chain[0]);
                }
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
        return false;
    }

    /** A server certificate that the user has not (yet) trusted. */
    public static class UntrustedCertificateException extends SSLPeerUnverifiedException {
        private final String mAddress;
        private final X509Certificate mCertificate;

        public UntrustedCertificateException(String address, X509Certificate certificate) {
            super("certificate of " + address + " is not trusted");
            mAddress = address;
            mCertificate = certificate;
        }

        /** The server address as the user typed it (or the host); trust is kept under it. */
        public String getAddress() {
            return mAddress;
        }

        public X509Certificate getCertificate() {
            return mCertificate;
        }
    }
}
