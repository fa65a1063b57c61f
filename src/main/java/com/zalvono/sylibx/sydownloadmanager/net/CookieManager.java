/*
 * Keeps HTTP cookies in memory per domain and persists one host's cookies, encrypted through
 * KeyStoreHelper, to a single private file. A process-wide instance comes from getInstance. The
 * Store maps a domain to a DomainStore, which maps each cookie name to a Cookie holding that
 * name's value plus its attributes. Responses feed storeCookies, which parses Set-Cookie headers
 * and then overwrites the file with the latest host's cookie. Requests use setCookies or
 * getCookieHeader, which reload from the file when the domain is not in memory and join the
 * matching cookies into a Cookie header.
 */
package com.zalvono.sylibx.sydownloadmanager.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalvono.sylib.security.KeyStoreHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class CookieManager {

    private static final String TAG = CookieManager.class.getSimpleName();
    private static final String SET_COOKIE = "Set-Cookie";
    private static final String SET_COOKIE_SEPARATOR = "; ";
    private static final String COOKIE_VALUE_DELIMITER = ";";
    private static final String PATH = "path";
    private static final char NAME_VALUE_SEPARATOR = '=';
    private static final char DOT = '.';
    private static final String COOKIE = "Cookie";

    /**
     * Created lazily by getInstance under a class lock; once it exists, later calls ignore the
     * Context they pass.
     */
    private static CookieManager instance;
    private final Store store;
    private final Context mContext;

    public static CookieManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CookieManager.class) {
                if (instance == null) {
                    instance = new CookieManager(context);
                }
            }
        }
        return instance;
    }

    private CookieManager(Context context) {
        // Keeps only the application context so the long-lived singleton holds no Activity; it is
        // used for the private directory and for KeyStoreHelper.
        mContext = context.getApplicationContext();
        store = new Store();
        // The store must exist before this runs. Migration only rewrites the file, and the reset
        // that follows leaves memory empty, so cookies are loaded from the file on first demand.
        migrateCookieStorage();
        resetCookieStore();
    }

    private void migrateCookieStorage() {
        Pair<String, String> rawCookiePair = loadCookiePairFromStorage();
        if (rawCookiePair != null) {
            String decryptedCookie = KeyStoreHelper.get(mContext).decryptAsString(rawCookiePair.second);
            if (decryptedCookie == null) {
                // A stored cookie that cannot be decrypted is treated as unencrypted;
                // save it again encrypted so the store can parse this pair correctly.
                saveCookiePairToStorage(new Pair<>(rawCookiePair.first, KeyStoreHelper.get(mContext).encryptAndEncode(rawCookiePair.second)));
            }
        }
    }

    /**
     * A cookie storage class represent as a HashMap.
     */
    public class Store extends HashMap<String, DomainStore> {
        private static final long serialVersionUID = 1;
    }

    /**
     * A storage class represent as a HashMap.
     */
    public class DomainStore extends HashMap<String, Cookie> {
        private static final long serialVersionUID = 1;
    }

    /**
     * A cookie storage class represent as a HashMap.
     */
    public class Cookie extends HashMap<String, String> {
        private static final long serialVersionUID = 1;

        /**
         * Emits every entry, the name's value and each attribute alike, as key=value followed by
         * ';'. For example, {id=42, path=/} gives "id=42;path=/;" in HashMap order. Attributes
         * stored with an empty value come out as "key=;", which setCookieString can parse back.
         */
        @Override
        public String toString() {
            Iterator<String> iterator = keySet().iterator();
            StringBuffer buffer = new StringBuffer();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = get(key);
                buffer.append(key);
                buffer.append(NAME_VALUE_SEPARATOR);
                buffer.append(value);
                buffer.append(COOKIE_VALUE_DELIMITER);
            }
            return buffer.toString();
        }
    }

    public void resetCookieStore() {
        if (store != null) {
            store.clear();
        }
    }

    public void storeCookies(URLConnection conn) throws IOException {
        List<String> setCookieList = new ArrayList<String>();
        // Starts at index 1 because HttpURLConnection reports a null key at index 0 for the status
        // line, which would end the loop at once. The first null key after that marks the end of
        // the headers.
        for (int i = 1; true; i++) {
            String headerFieldKey = conn.getHeaderFieldKey(i);
            if (headerFieldKey == null) {
                break;
            }

            if (headerFieldKey.equalsIgnoreCase(SET_COOKIE)) {
                setCookieList.add(conn.getHeaderField(i));
            }
        }
        // Passes only the host, so cookies are grouped by the domain derived from it, not by full
        // URL.
        storeCookies(conn.getURL().getHost(), setCookieList);
    }

    /**
     * The url argument is treated as a host name. After each header is merged into the domain's
     * store, the file is rewritten with this host's first cookie, replacing whatever host was
     * saved before.
     */
    public void storeCookies(String url, List<String> cookieHeaderList) {
        String domain = getDomainFromHost(url);

        // Check if domain exists in Store, if not then add it.
        DomainStore domainStore;
        if (store.containsKey(domain)) {
            domainStore = store.get(domain);
        } else {
            domainStore = new DomainStore();
            store.put(domain, domainStore);
        }

        Iterator<String> it = cookieHeaderList.iterator();
        while (it.hasNext()) {
            String cookie = it.next();
            parseSetCookie(domainStore, cookie);
        }
        saveCookieToStorage(url);
    }


    /**
     * The first token is the cookie's own name=value and also becomes its key in the DomainStore,
     * so a later Set-Cookie with the same name replaces the earlier cookie. That token must
     * contain '=', since an indexOf of -1 makes substring(0, -1) throw. In later tokens, names
     * with a value are trimmed and lowercased, and valueless names are lowercased without
     * trimming. For example, "sid=ab; Path=/x; HttpOnly" yields sid=ab, path=/x and " httponly"
     * with an empty value.
     */
    private void parseSetCookie(DomainStore domainStore, String setCookie) {

        Cookie cookie = new Cookie();
        StringTokenizer parameters = new StringTokenizer(setCookie, COOKIE_VALUE_DELIMITER);

        String nextField;
        String fieldName;
        String fieldValue;
        if (parameters.hasMoreTokens()) {
            nextField = parameters.nextToken();
            fieldName = nextField.substring(0, nextField.indexOf(NAME_VALUE_SEPARATOR));
            fieldValue = nextField.substring((nextField.indexOf(NAME_VALUE_SEPARATOR) + 1), nextField.length());

            // The Cookie is registered before it is filled; the puts that follow update the same
            // object.
            domainStore.put(fieldName, cookie);
            cookie.put(fieldName, fieldValue);
        }
        while (parameters.hasMoreTokens()) {
            nextField = parameters.nextToken();
            // attributes without a value, such as Secure or HttpOnly
            if (nextField.indexOf(NAME_VALUE_SEPARATOR) < 0) {
                cookie.put(nextField.toLowerCase(Locale.US), "");
                continue;
            }
            fieldName = nextField.substring(0, nextField.indexOf(NAME_VALUE_SEPARATOR));
            // convert fieldName value to lower case
            fieldName = fieldName.trim().toLowerCase(Locale.US);
            fieldValue = nextField.substring((nextField.indexOf(NAME_VALUE_SEPARATOR) + 1));
            cookie.put(fieldName, fieldValue);
        }
    }

    /**
     * Adds a Cookie request header only when some cookie applies. setRequestProperty throws
     * IllegalStateException once the connection is open, and that is rethrown as IOException.
     */
    public void setCookies(URLConnection conn) throws IOException {
        URL url = conn.getURL();

        // define cookie string
        String cookie = getCookieHeader(url);

        try {
            if (!TextUtils.isEmpty(cookie))
                conn.setRequestProperty(COOKIE, cookie);
        } catch (java.lang.IllegalStateException ise) {
            throw new IOException(
                    "Illegal State! Cookies cannot be set on a URLConnection that is already connected. "
                            + "Only call setCookies(java.net.URLConnection) AFTER calling java.net.URLConnection.connect().");
        }
    }

    /**
     * Worked example: a domain has cookies sid (path /api) and lang (no path). A request to
     * /api/list gets both, while /home gets only lang, because comparePaths needs the cookie path
     * to prefix the request path. Returns an empty string when neither memory nor the file
     * supplies the domain.
     */
    public String getCookieHeader(URL url) {
        String domain = getDomainFromHost(url.getHost());
        String path = url.getPath();

        // The file holds at most one host's cookies, so this reload helps only when that host maps
        // to the requested domain; otherwise the domain stays absent.
        if (store.get(domain) == null) {
            loadCookieFromStorage();
        }

        DomainStore domainStore = store.get(domain);

        // check cache if domain is found in the cache map
        if (domainStore == null) {
            return "";
        }

        StringBuffer cookieStr = new StringBuffer();
        // rebuild cookie string
        Iterator<String> i = domainStore.keySet().iterator();
        while (i.hasNext()) {
            String cookieName = i.next();
            Cookie cookie = domainStore.get(cookieName);
            // check cookie's path if valid for the requested resource
            // if matched then add it into cookie string
            if (comparePaths(cookie.get(PATH), path)) {
                cookieStr.append(cookieName);
                cookieStr.append(NAME_VALUE_SEPARATOR);
                cookieStr.append(cookie.get(cookieName));
                if (i.hasNext()) {
                    cookieStr.append(SET_COOKIE_SEPARATOR);
                }
            }
        }
        return cookieStr.toString();
    }

    /**
     * Parses a stored cookie string into the store of the given host's domain.
     *
     * @param url       host the cookie belongs to
     * @param cookieStr cookie fields separated by ';'
     */
    public void setCookieString(String url, String cookieStr) {
        String domain = getDomainFromHost(url);

        DomainStore domainStore;
        if (store.containsKey(domain)) {
            domainStore = store.get(domain);
        } else {
            domainStore = new DomainStore();
            store.put(domain, domainStore);
        }

        Cookie cookie = new Cookie();
        StringTokenizer parameters = new StringTokenizer(cookieStr, COOKIE_VALUE_DELIMITER);

        String nextField;
        String fieldName;
        String fieldValue;

        // Each token must contain '=', or substring(0, -1) throws; Cookie.toString writes '=' in
        // every entry, so its output parses back.
        while (parameters.hasMoreTokens()) {
            nextField = parameters.nextToken();
            fieldName = nextField.substring(0, nextField.indexOf(NAME_VALUE_SEPARATOR));
            fieldValue = nextField.substring((nextField.indexOf(NAME_VALUE_SEPARATOR) + 1), nextField.length());

            // Only a field named id, in any case, registers the Cookie in the DomainStore, under
            // that field's name. A string without such a field is parsed but leaves the domain's
            // store empty, although the domain entry itself was created above.
            if (fieldName.equalsIgnoreCase("id")) {
                domainStore.put(fieldName, cookie);
            }
            cookie.put(fieldName, fieldValue);
        }
    }

    /**
     * Returns null when the domain is unknown and an empty string when it is known but holds no
     * cookies. Otherwise it returns only the first cookie in HashMap order, serialized with its
     * attributes; that single value is what saveCookieToStorage persists.
     */
    public String fetchCookies(String url) {
        String domain = getDomainFromHost(url);

        if (store.containsKey(domain)) {
            DomainStore domainStore = store.get(domain);
            Iterator<String> it = domainStore.keySet().iterator();

            if (it.hasNext()) {
                Cookie cookie = domainStore.get(it.next());
                return cookie.toString();
            } else {
                return "";
            }
        } else {
            return null;
        }
    }

    /**
     * Drops the first label when the host has two or more dots: "a.b.c" gives "b.c" and "w.a.b.c"
     * gives "a.b.c". "b.c" and a host with no dot are kept as they are. A numeric address is cut
     * the same way.
     */
    private String getDomainFromHost(String host) {
        if (host.indexOf(DOT) != host.lastIndexOf(DOT)) {
            return host.substring(host.indexOf(DOT) + 1);
        } else {
            return host;
        }
    }

    /**
     * A null or "/" cookie path matches every request. Otherwise the match is a plain prefix test,
     * so cookie path "/api" matches "/api/v1" and also "/apix".
     */
    private boolean comparePaths(String cookiePath, String targetPath) {
        if (cookiePath == null) {
            return true;
        } else if (cookiePath.equals("/")) {
            return true;
        } else if (targetPath.regionMatches(0, cookiePath, 0, cookiePath.length())) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return store.toString();
    }

    /**
     * The host name doubles as the stored key, and the pair written here replaces the file's
     * previous contents.
     */
    private void saveCookieToStorage(String cookieId) {
        String cookieValue = fetchCookies(cookieId);
        // Since cookie may store private information, encrypt it and save it into internal storage.
        Pair<String, String> cookiePair = new Pair<String, String>(cookieId, KeyStoreHelper.get(mContext).encryptAndEncode(cookieValue));
        saveCookiePairToStorage(cookiePair);
    }

    private void saveCookiePairToStorage(Pair<String, String> cookiePair) {
        // Each save overwrites the same file, so only the latest pair is kept. An I/O failure is
        // only logged, and the in-memory store is left as it was.
        File file = new File(mContext.getDir("cookieManager", Context.MODE_PRIVATE), "cookies");
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(cookiePair);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException: cache cookie into internal storage failed");
        }
    }

    /**
     * Feeds the decrypted string to setCookieString under the stored host and returns it, or
     * returns null when there is no file or no readable pair.
     */
    private String loadCookieFromStorage() {
        Pair<String, String> cookiePair = loadCookiePairFromStorage();
        String cookieString = null;
        if (cookiePair != null) {
            // Cookie is encrypted saving in the storage, so decrypt it before using it.
            cookieString = KeyStoreHelper.get(mContext).decryptAsString(cookiePair.second, cookiePair.second);
            setCookieString(cookiePair.first, cookieString);
        }
        return cookieString;
    }

    /**
     * A missing file gives null, and read or class errors are logged and also give null. The cast
     * assumes the file holds the Pair written by saveCookiePairToStorage.
     */
    private Pair<String, String> loadCookiePairFromStorage() {
        File file = new File(mContext.getDir("cookieManager", Context.MODE_PRIVATE), "cookies");
        ObjectInputStream ois;
        Pair<String, String> cookiePair = null;
        try {
            if (!file.exists()) {
                return cookiePair;
            }
            ois = new ObjectInputStream(new FileInputStream(file));
            cookiePair = (Pair<String, String>) ois.readObject();
            ois.close();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException: fetch cookie from internal storage failed");
        } catch (IOException e) {
            Log.e(TAG, "IOException: fetch cookie from internal storage failed");
        }

        return cookiePair;
    }

    /**
     * Clears the cookies in memory and deletes the stored cookie file.
     */
    public void clearCookieStore() {
        if (store != null) {
            store.clear();
        }

        File file = new File(mContext.getDir("cookieManager", Context.MODE_PRIVATE), "cookies");
        file.delete();
    }

    /**
     * Works like getCookieHeader but ignores cookie paths, and returns null instead of an empty
     * string when the domain is unknown. A malformed url throws before any lookup. Entries are
     * joined as name=value separated by "; ".
     */
    public String getCookie(String url) throws MalformedURLException {
        URL urlObject = new URL(url);
        String domain = getDomainFromHost(urlObject.getHost());

        if (store.get(domain) == null) {
            loadCookieFromStorage();
        }

        if (store.containsKey(domain)) {
            DomainStore domainStore = store.get(domain);

            // check cache if domain is found in the cache map
            if (domainStore == null) {
                return null;
            }

            StringBuffer buffer = new StringBuffer();
            // rebuild cookie string
            Iterator<String> i = domainStore.keySet().iterator();
            while (i.hasNext()) {
                String cookieKey = i.next();
                Cookie cookie = domainStore.get(cookieKey);
                buffer.append(cookieKey);
                buffer.append(NAME_VALUE_SEPARATOR);
                buffer.append(cookie.get(cookieKey));
                if (i.hasNext()) {
                    buffer.append(SET_COOKIE_SEPARATOR);
                }
            }
            return buffer.toString();
        } else {
            return null;
        }
    }
}
