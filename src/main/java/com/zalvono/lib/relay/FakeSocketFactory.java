/*
 * The Apache client calls createSocket and then connectSocket for a direct TLS connection. It uses
 * the four-argument createSocket to layer TLS over a socket that is already connected. All of
 * these sockets come from one SSLContext, built the first time one is needed.
 */
package com.zalvono.lib.relay;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory for the Apache HTTP client that accepts any server certificate, for servers
 * with self-signed certificates.
 */
@SuppressWarnings("deprecation")
public class FakeSocketFactory implements LayeredSocketFactory {

    private SSLContext mSslContext;

    /**
     * Checked security errors from getInstance or init are wrapped in IOException, the only kind
     * the socket factory methods declare.
     */
    private static SSLContext createContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single context. If building fails,
     * mSslContext stays null and the next call tries again.
     */
    private synchronized SSLSocketFactory factory() throws IOException {
        if (mSslContext == null) {
            mSslContext = createContext();
        }
        return mSslContext.getSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        // For both timeouts a value of zero means no limit, as with java.net.Socket.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        // A socket passed in by the client must come from createSocket, otherwise the cast to
        // SSLSocket fails.
        SSLSocket sslSock = (SSLSocket) (sock != null ? sock : createSocket());
        // The socket is bound only when a local address or port is requested. A negative port
        // becomes 0, which means any free port.
        if (localAddress != null || localPort > 0) {
            sslSock.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        try {
            sslSock.connect(new InetSocketAddress(host, port), connTimeout);
        } catch (SocketTimeoutException e) {
            // ConnectTimeoutException is an InterruptedIOException, so code that catches I/O
            // errors still receives it.
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        // The read timeout is set only after connecting, so it does not limit the connect wait.
        sslSock.setSoTimeout(soTimeout);
        return sslSock;
    }

    @Override
    public boolean isSecure(Socket sock) {
        // Every socket this factory makes is TLS, so the client treats connections through it as
        // secure.
        return true;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The autoClose flag decides whether closing the TLS socket also closes the socket beneath
        // it.
        return factory().createSocket(socket, host, port, autoClose);
    }
}
