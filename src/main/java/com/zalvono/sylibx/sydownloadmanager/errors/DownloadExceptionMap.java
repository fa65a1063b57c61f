/*
 * Maps exceptions raised during a download to integer error codes. A fixed, read-only table keys
 * exception classes to codes. getErrInfo looks up the thrown exception's own class, then each
 * superclass in turn, so the closest listed ancestor decides the code. An exception with no listed
 * ancestor is logged and gets 400.
 */
package com.zalvono.sylibx.sydownloadmanager.errors;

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

public class DownloadExceptionMap {

    private static final String TAG = DownloadExceptionMap.class.getSimpleName();

    /**
     * Lookup is by exact class, so subclasses such as SSLException need their own key: without it
     * an SSLException would climb to IOException and get 402 instead of 405. The anonymous HashMap
     * subclass declares a serialVersionUID because HashMap is Serializable, and the unmodifiable
     * wrapper rejects any later put.
     */
    public static final Map<Class<?>, Integer> exceptionMap = Collections.unmodifiableMap(new HashMap<Class<?>, Integer>() {

        private static final long serialVersionUID = 1L;

        {
            put(ConnectException.class, 402);
            put(SocketTimeoutException.class, 403);
            put(SocketException.class, 402);
            // UnknownHostException is a subclass of IOException.
            put(UnknownHostException.class, 402);
            put(NetworkErrorException.class, 402);
            // FileNotFoundException is a subclass of IOException.
            put(FileNotFoundException.class, 402);
            put(IOException.class, 402);

            // SSLException is a subclass of IOException.
            put(SSLException.class, 405);
            put(CertificateException.class, 405);
            put(SignatureException.class, 405);
            put(NoSuchProviderException.class, 405);
            put(InvalidKeyException.class, 405);
            put(NoSuchAlgorithmException.class, 405);
            // SSLHandshakeException is a subclass of SSLException.
            put(SSLHandshakeException.class, 405);

            put(FileExistException.class, 406);
            put(NoEnoughStorageException.class, 407);
            put(DownloadIncompleteException.class, 408);
            put(NoStorageAccessPermissionException.class, 409);
            put(PermissionDeniedException.class, 404);
        }
    });

    /**
     * Worked trace: SSLPeerUnverifiedException is not a key, so the loop tries its superclass
     * SSLException and returns 405 before it reaches IOException. A NullPointerException climbs
     * through RuntimeException, Exception, Throwable and Object and finds nothing, so
     * getSuperclass returns null, the loop ends and 400 is returned. Only superclasses are walked,
     * never interfaces.
     */
    public static int getErrInfo(Exception exception) {
        Class<?> clazz = exception.getClass();
        while (clazz != null) {
            Integer errInfo = exceptionMap.get(clazz);
            if (errInfo != null)
                return errInfo;
            clazz = clazz.getSuperclass();
        }
        Log.e(TAG, "getErrInfo: ", exception);
        return 400;
    }
}
