/*
 * Reacts to relay events for a server connection. When a server's reachable address changes, it
 * copies every cookie stored for the old address onto the new host. The copy goes into the web API
 * cookie store when the current manager has one, and always into the PB cookie store. A failed
 * connection clears the relay record for its key, and a punch timeout while the app is in the
 * background stops punching and clears that record. getRelayRecordKey builds the key from the
 * current login URL's host and HTTPS flag.
 */
package com.zalvono.DSfile;

import android.text.TextUtils;

import com.zalvono.DSfile.app.App;
import com.zalvono.sylibx.syhttp3.cookieStore.PersistentCookieStore;
import com.zalvono.sylibx.syhttp3.relay.PunchInfoManager;
import com.zalvono.sylibx.syhttp3.relay.RelayRecord;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.RelayService;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class ConnectivityService extends RelayService {

    private static final String TAG = ConnectivityService.class.getSimpleName();

    @Override
    public void onConnectivityChanged(RelayRecordKey relayRecordKey, RelayRecord oldRecord, RelayRecord newRecord) {
        // Every argument, the application context and both real URLs are checked before any cookie
        // is touched; a missing one throws IllegalArgumentException.
        if (TextUtils.isEmpty(relayRecordKey.getServerId())) {
            throw new IllegalArgumentException("serverId is empty");
        }
        if (oldRecord == null) {
            throw new IllegalArgumentException("oldRecord == null");
        }
        if (newRecord == null) {
            throw new IllegalArgumentException("newRecord == null");
        }
        if (getApplicationContext() == null) {
            throw new IllegalArgumentException("context = null");
        }

        // Both URLs are needed: the old one is the URI cookies are read from and the new one is
        // where copies are filed and whose host becomes their domain.
        URL oldURL = oldRecord.getRealURL();
        if(oldURL == null){
            throw new IllegalArgumentException("oldURL == null");
        }
        URL newURL = newRecord.getRealURL();
        if(newURL == null){
            throw new IllegalArgumentException("newURL == null");
        }

        // Both toURI calls run before any add, so a URISyntaxException is only printed and leaves
        // both stores unchanged.
        try {
            /*****************************************************************
             * webapi cookieStore
             */
            URI oldURI = oldURL.toURI();
            URI newURI = newURL.toURI();

            // The cast assumes that a manager reporting a web API is a WebApiConnectionManager.
            if (AbsConnectionManager.getInstance().isHaveWebApi()) {
                PersistentCookieStore cookieStore = ((WebApiConnectionManager) AbsConnectionManager.getInstance()).getCookieStore();
                List<HttpCookie> oldCookies = cookieStore.get(oldURI);
                HttpCookie newCookie, cookie;
                for(int i = 0, size = oldCookies.size(); i < size; i++){
                    cookie = oldCookies.get(i);
                    // Each copy keeps the name, value, path, version, max-age, discard and secure
                    // flags but takes the new URI's host as its domain; the old cookies are not
                    // removed here.
                    newCookie = new HttpCookie(cookie.getName(), cookie.getValue());
                    newCookie.setDomain(newURI.getHost());
                    newCookie.setPath(cookie.getPath());
                    newCookie.setVersion(cookie.getVersion());
                    newCookie.setMaxAge(cookie.getMaxAge());
                    newCookie.setDiscard(cookie.getDiscard());
                    newCookie.setSecure(cookie.getSecure());
                    cookieStore.add(newURI, newCookie);
                }
            }
            /*****************************************************************
             * pb cookieStore
             */
            PersistentCookieStore cookieStore = AbsConnectionManager.getPBInstance().getCookieStore();
            List<HttpCookie> oldCookies = cookieStore.get(oldURI);
            HttpCookie newCookie, cookie;
            for (int i = 0, size = oldCookies.size(); i < size; i++) {
                cookie = oldCookies.get(i);
                newCookie = new HttpCookie(cookie.getName(), cookie.getValue());
                newCookie.setDomain(newURI.getHost());
                newCookie.setPath(cookie.getPath());
                newCookie.setVersion(cookie.getVersion());
                newCookie.setMaxAge(cookie.getMaxAge());
                newCookie.setDiscard(cookie.getDiscard());
                newCookie.setSecure(cookie.getSecure());
                cookieStore.add(newURI, newCookie);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectFail(IOException ioException, RelayRecordKey relayRecordKey, RelayRecord relayRecord) {
        // The parent handles the failure first; then the stored relay record for this key is
        // cleared.
        super.onConnectFail(ioException, relayRecordKey, relayRecord);
        RelayUtil.clearRelayRecord(relayRecordKey);
    }

    @Override
    public void onPunchTimeout(String serverId, String deviceId, int serverPort) {
        // In the foreground the timeout is ignored here; only a backgrounded app stops the punch
        // for that server, device and port and drops its record.
        if(App.isInBackground()) { // forbid punch if app in background
            PunchInfoManager.Companion.getInstance().stop(serverId, deviceId, serverPort);
            RelayUtil.clearRelayRecord(RelayRecordKey.getInstance(serverId, deviceId));
        }
    }

    @Override
    public RelayRecordKey getRelayRecordKey() {
        // Returns null when the login data has no URL yet, so callers must handle a null key.
        LoginData loginData = AbsConnectionManager.getInstance().getLoginData();
        URL url = loginData.getUrl();
        if(url == null){
            return null;
        }
        return RelayRecordKey.getInstance(url.getHost(), loginData.isHttps());
    }
}
