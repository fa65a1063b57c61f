// Stand-in for the maker's syhttp3 library (not available): PersistentCookieStore, a
// java.net.CookieStore whose cookies are kept in SharedPreferences, so a session survives a
// restart of the app. Session cookies (no max-age) are kept too; expired ones are dropped.
package com.zalvono.sylibx.syhttp3.cookieStore;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersistentCookieStore implements CookieStore {
    /** Name of the preferences file of the plain store. */
    public static final String DEFAULT_PREFS_NAME = "cookieStore";

    private static final Gson GSON = new Gson();

    protected final Context mContext;
    protected final SharedPreferences mPrefs;
    /** storage key (host|name|path) -> cookie */
    private final Map<String, StoredCookie> mCookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        this(context, DEFAULT_PREFS_NAME);
    }

    public PersistentCookieStore(Context context, String prefsName) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        load();
    }

    /** Turns a stored value back into its JSON text; the cipher store decrypts here. */
    protected String decodeValue(String stored) {
        return stored;
    }

    /** Turns a cookie's JSON text into the stored value; the cipher store encrypts here. */
    protected String encodeValue(String json) {
        return json;
    }

    private synchronized void load() {
        SharedPreferences.Editor editor = null;
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            Object raw = entry.getValue();
            StoredCookie stored = null;
            if (raw instanceof String) {
                try {
                    String json = decodeValue((String) raw);
                    stored = json == null ? null : GSON.fromJson(json, StoredCookie.class);
                } catch (JsonSyntaxException ignored) {
                    stored = null;
                }
            }
            if (stored == null || stored.name == null || stored.isExpired()) {
                if (editor == null) {
                    editor = mPrefs.edit();
                }
                editor.remove(entry.getKey());
                continue;
            }
            mCookies.put(entry.getKey(), stored);
        }
        if (editor != null) {
            editor.apply();
        }
    }

    private static String keyOf(String host, HttpCookie cookie) {
        String path = cookie.getPath() == null ? "/" : cookie.getPath();
        return host.toLowerCase() + "|" + cookie.getName() + "|" + path;
    }

    private static String hostOf(URI uri, HttpCookie cookie) {
        if (cookie.getDomain() != null && !cookie.getDomain().isEmpty()) {
            String d = cookie.getDomain();
            return d.startsWith(".") ? d.substring(1) : d;
        }
        return uri == null || uri.getHost() == null ? "" : uri.getHost();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        String host = hostOf(uri, cookie);
        String key = keyOf(host, cookie);
        if (cookie.hasExpired()) {
            if (mCookies.remove(key) != null) {
                mPrefs.edit().remove(key).apply();
            }
            return;
        }
        StoredCookie stored = StoredCookie.from(host, cookie);
        mCookies.put(key, stored);
        mPrefs.edit().putString(key, encodeValue(GSON.toJson(stored))).apply();
    }

    private static boolean hostMatches(StoredCookie stored, String host) {
        if (host == null) {
            return false;
        }
        if (stored.host.equalsIgnoreCase(host)) {
            return true;
        }
        // a cookie with a domain attribute also goes to the domain's sub-hosts
        return stored.domain != null && !stored.domain.isEmpty()
                && host.toLowerCase().endsWith("." + stored.host.toLowerCase());
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        if (uri == null) {
            throw new NullPointerException("uri is null");
        }
        List<HttpCookie> result = new ArrayList<>();
        List<String> expired = new ArrayList<>();
        for (Map.Entry<String, StoredCookie> entry : mCookies.entrySet()) {
            StoredCookie stored = entry.getValue();
            if (stored.isExpired()) {
                expired.add(entry.getKey());
            } else if (hostMatches(stored, uri.getHost())) {
                result.add(stored.toHttpCookie());
            }
        }
        removeKeys(expired);
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        List<String> expired = new ArrayList<>();
        for (Map.Entry<String, StoredCookie> entry : mCookies.entrySet()) {
            if (entry.getValue().isExpired()) {
                expired.add(entry.getKey());
            } else {
                result.add(entry.getValue().toHttpCookie());
            }
        }
        removeKeys(expired);
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (StoredCookie stored : mCookies.values()) {
            try {
                URI uri = new URI("http", stored.host, null, null);
                if (!result.contains(uri)) {
                    result.add(uri);
                }
            } catch (URISyntaxException ignored) {
                // a host that makes no URI is left out
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        String key = keyOf(hostOf(uri, cookie), cookie);
        if (mCookies.remove(key) != null) {
            mPrefs.edit().remove(key).apply();
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean had = !mCookies.isEmpty();
        mCookies.clear();
        mPrefs.edit().clear().apply();
        return had;
    }

    private void removeKeys(List<String> keys) {
        if (keys.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : keys) {
            mCookies.remove(key);
            editor.remove(key);
        }
        editor.apply();
    }

    /** What is kept of a cookie; expiresAt is epoch milliseconds, or -1 for a session cookie. */
    static final class StoredCookie {
        String host;
        String name;
        String value;
        String domain;
        String path;
        long expiresAt = -1;
        boolean secure;
        boolean httpOnly;
        int version;
        boolean discard;

        static StoredCookie from(String host, HttpCookie cookie) {
            StoredCookie s = new StoredCookie();
            s.host = host;
            s.name = cookie.getName();
            s.value = cookie.getValue();
            s.domain = cookie.getDomain();
            s.path = cookie.getPath();
            long maxAge = cookie.getMaxAge();
            s.expiresAt = maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000L;
            s.secure = cookie.getSecure();
            s.httpOnly = cookie.isHttpOnly();
            s.version = cookie.getVersion();
            s.discard = cookie.getDiscard();
            return s;
        }

        boolean isExpired() {
            return expiresAt >= 0 && System.currentTimeMillis() >= expiresAt;
        }

        HttpCookie toHttpCookie() {
            HttpCookie c = new HttpCookie(name, value);
            c.setDomain(domain);
            c.setPath(path);
            c.setMaxAge(expiresAt < 0 ? -1 : Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000L));
            c.setSecure(secure);
            c.setHttpOnly(httpOnly);
            c.setVersion(version);
            c.setDiscard(discard);
            return c;
        }
    }
}
