/*
 * Translates an exception thrown while downloading into an integer error code. A fixed, read-only
 * table keys codes by exception class, and getErrInfo looks up the exception's exact runtime
 * class. Timeouts share 403, SSL, certificate and key or signature failures share 405, and most
 * other network and I/O errors share 402. Anything not in the table is logged and yields 400.
 */
package com.zalvono.lib.downloadmanager.errors;

import android.accounts.NetworkErrorException;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public class DownloadExceptionMap {

    private static final String TAG = DownloadExceptionMap.class.getSimpleName();
    /**
     * The anonymous HashMap subclass fills itself in its initializer, and the unmodifiable wrapper
     * makes any later put throw.
     */
    public static final Map<Class<?> , Integer> exceptionMap = Collections.unmodifiableMap(new HashMap<Class<?>, Integer>() {
        // The anonymous subclass is Serializable through HashMap, so it declares its own version
        // id.
        private static final long serialVersionUID = 1L;
        {
            put(ConnectException.class, 402);
            put(ConnectionClosedException.class, 401);
            put(ConnectTimeoutException.class, 403);
            put(NoHttpResponseException.class, 402);
            put(SocketTimeoutException.class, 403);
            put(SocketException.class, 402);
            put(UnknownHostException.class, 402);
            put(NetworkErrorException.class, 402);
            put(FileNotFoundException.class, 402);
            // This entry matches only a plain IOException, because subclasses not listed here fall
            // through to 400.
            put(IOException.class, 402);
            put(SSLException.class, 405);
            put(CertificateException.class, 405);
            put(SignatureException.class, 405);
            put(NoSuchProviderException.class, 405);
            put(InvalidKeyException.class, 405);
            put(NoSuchAlgorithmException.class, 405);
            put(SSLHandshakeException.class, 405);
            put(FileExistException.class, 406);
            put(NoEnoughStorageException.class, 407);
            put(DownloadIncompleteException.class, 408);
            put(NoStorageAccessPermissionException.class, 409);
            put(PermissionDeniedException.class, 404);
        }
    });

    public static int getErrInfo(Exception e) {
        // A null argument throws here before any lookup happens.
        Class<?> clz = e.getClass();
        // Matching is by exact class, not inheritance. For example, SSLHandshakeException finds
        // its own entry and gives 405, but another SSLException subclass with no entry returns
        // 400.
        if (exceptionMap.containsKey(clz)) {
            return exceptionMap.get(clz);
        }
        // Unmapped exceptions are logged with their stack trace so new failure types can be seen.
        Log.e(TAG, "getErrInfo: ", e);
        return 400;
    }
}
