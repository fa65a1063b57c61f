/*
 * Lazily created singleton that keeps one connection manager per saved login, keyed by a SHA-256
 * hash of the record's addresses, port, scheme and account. Its map is filled from login history
 * records that have a password: DSM records get a web API manager and WebDAV records a WebDAV
 * manager, while other services get none. getConnection refreshes the map, starts a background
 * login if the chosen connection is logged out, waits up to 30 seconds, and returns the connection
 * either way.
 */
package com.zalvono.DSfile;

import android.text.TextUtils;

import com.zalvono.DSfile.util.Common;
import com.zalvono.lib.util.SynoURL;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MultiConnectionManager {
    /**
     * These two fields track only the latest login attempt; starting a new one disposes the
     * previous subscription.
     */
    private Disposable mLoginDisposable;
    private CountDownLatch mLoginLock;
    private static MultiConnectionManager sInstance;
    private HashMap<String, AbsConnectionManager> mConnects;
    private MultiConnectionManager() {
        // The map is filled from history right away, and again on every getConnection call.
        mConnects = new HashMap<>();
        updateConnections();
    }

    public static MultiConnectionManager getInstance() {
        if (sInstance == null) {
            synchronized (MultiConnectionManager.class) {
                if (sInstance == null) {
                    sInstance = new MultiConnectionManager();
                }
            }
        }
        return sInstance;
    }

    private void addConnectionIfNotExist(HistoryRecord historyRecord) {
        ShareHistoryManager.SynoService service = historyRecord.getService();
        String displayAddress = historyRecord.getDisplayAddress();
        String address = historyRecord.getAddress();
        boolean isHttps = historyRecord.isHttps();
        // The port follows the scheme: an HTTPS record uses its HTTPS port, otherwise its HTTP
        // port.
        int port = isHttps ? historyRecord.getHttpsPort() : historyRecord.getHttpPort();
        String account = historyRecord.getAccount();
        String password = historyRecord.getPassword();
        String key = getKey(displayAddress, address, port, isHttps, account);

        // Existing entries are never replaced; the password is not part of the key, so a changed
        // saved password does not reach a manager already in the map.
        if (mConnects.containsKey(key)) {
            return;
        }

        AbsConnectionManager conn = null;
        if (service == ShareHistoryManager.SynoService.DSM) {
            conn = new WebApiConnectionManager();
        } else if (service == ShareHistoryManager.SynoService.WEBDAV) {
            conn = new WebDavConnectionManager();
        }
        if(conn != null){
            // The URL is composed from the display address, not the address field.
            conn.setLoginData(SynoURL.composeValidURL(displayAddress, isHttps, port, port).getURL(),
                    displayAddress,
                    isHttps,
                    account,
                    password);
            mConnects.put(key, conn);
        }
    }

    /**
     * Public form of the map key, so callers can compute the same key that getConnection expects.
     */
    public String getKey(HistoryRecord historyRecord) {
        String displayAddress = historyRecord.getDisplayAddress();
        String address = historyRecord.getAddress();
        boolean isHttps = historyRecord.isHttps();
        int port = isHttps ? historyRecord.getHttpsPort() : historyRecord.getHttpPort();
        String account = historyRecord.getAccount();
        return getKey(displayAddress, address, port, isHttps, account);
    }

    private String getKey(String displayAddress, String address, int port, boolean isHttps, String account) {
        StringBuffer sb = new StringBuffer();
        // For example displayAddress "disp", address "addr", port 5001, HTTPS and account "user"
        // give "webapi/disp/addr/5001/https/user" before hashing; null fields appear as "null".
        sb.append("webapi/").append(displayAddress)
                .append("/").append(address)
                .append("/").append(port)
                .append("/").append(isHttps ? "https" : "http")
                .append("/").append(account);
        return sha256(sb.toString());
    }

    private String sha256(String src) {
        String result = null;
        try {
            // If the provider lacks this algorithm the exception is only printed and null is
            // returned, so the key itself is null.
            MessageDigest md = MessageDigest.getInstance("SHA256");
            // getBytes uses the platform default charset.
            byte[] raw = md.digest(src.getBytes());
            StringBuilder sb = new StringBuilder();
            for(byte r : raw){
                // Each byte is masked to 0 to 255 and offset by 0x100 so it prints as three hex
                // digits, then the first is dropped: 0x0a becomes 0x10a, "10a", then "0a", giving
                // 64 lowercase hex characters in total.
                sb.append(Integer.toString((r & 0xff) + 0x100, 16).substring(1));
            }
            result = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized AbsConnectionManager getConnection(String key) {
        // Refreshing first makes records saved since the last call available.
        updateConnections();
        final AbsConnectionManager connection = mConnects.get(key);
        if (connection == null) {
            return null;
        }
        // Only a logged-out connection starts a new attempt; a logged-in one skips straight to the
        // wait.
        if (!connection.isLogin()) {
            if (mLoginDisposable != null) {
                mLoginDisposable.dispose();
            }
            // A fresh latch per attempt is counted down on success and on error, so the wait ends
            // on either result.
            final CountDownLatch loginLock = new CountDownLatch(1);
            mLoginLock = loginLock;
            mLoginDisposable = Completable.fromAction(new Action() {
                @Override
                public void run() throws IOException {
                    // The login runs on the IO scheduler while the calling thread blocks on the
                    // latch below.
                    connection.loginForDocumentProvider();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action() {
                        @Override
                        public void run() {
                            loginLock.countDown();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            loginLock.countDown();
                        }
                    });
        }
        try {
            // The await result is ignored, so after a timeout or failed login the connection is
            // still returned and may be logged out.
            mLoginLock.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt is only printed; the interrupt flag is not restored.
            e.printStackTrace();
        }
        return connection;
    }

    private void updateConnections() {
        for (HistoryRecord historyRecord : Common.getLoginHistory()) {
            // Records with an empty password are skipped, so no connection is made for them.
            if (TextUtils.isEmpty(historyRecord.getPassword())) {
                continue;
            }
            addConnectionIfNotExist(historyRecord);
        }
    }
}
