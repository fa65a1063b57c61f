/*
 * Holds the active server connection, which is either a WebDAV or a Web API variant chosen by a
 * type code stored in shared preferences, plus a separate Web API instance for photo backup. Each
 * instance saves its login data to its own preference file, with the password encrypted through
 * KeyStoreHelper. That data is restored when getInstance or getPBInstance first builds the
 * instance. Subclasses supply the transport operations and the session HTTP client. This base
 * class adds login bookkeeping, resolution of relay-ID hosts to real addresses, HTTP client setup,
 * and folder listings cached in memory and on disk through CacheManager.
 */
package com.zalvono.DSfile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.transfer.TransferItem;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.DSfile.util.data.RemoteFileSortType;
import com.zalvono.DSfile.util.data.Thumbnail;
import com.zalvono.DSfile.vos.USBDevicesResponseVo;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.relay.FakeSocketFactory;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylibx.sycertificatemanager.interceptor.SynoCertificateInterceptor;
import com.zalvono.sylibx.syhttp3.SyHttpClient;
import com.zalvono.sylibx.syhttp3.cookieStore.PersistentCookieStore;
import com.zalvono.sylibx.syhttp3.relay.PunchInfoManager;
import com.zalvono.sylibx.syhttp3.relay.RelayManager;
import com.zalvono.sylibx.syhttp3.relay.RelayRecord;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.ping.DefaultServicePingBuilder;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

public abstract class AbsConnectionManager {
    /**
     * Connection type codes, saved under the "type" preference key; any other value falls back to
     * WebDAV.
     */
    public static final int WEB_DAV = 1;
    public static final int WEB_API = 2;

    protected static final String PREF_NAME = "connection_manager";
    protected static final String PREF_NAME_PB = "connection_manager_photo_backup";
    protected static final String PREF_KEY_URL = "url";
    protected static final String PREF_KEY_USER_INPUT = "userInput";
    protected static final String PREF_KEY_IS_HTTPS = "isHttps";
    protected static final String PREF_KEY_ACCOUNT = "account";
    protected static final String PREF_KEY_PASSWORD = "password";
    protected static final String PREF_KEY_OTP_CODE = "otpCode";
    protected static final String PREF_KEY_ENABLE_DEVICE_TOKEN = "enableDeviceToken";
    private static final String TAG = "AbsConnectionManager";
    private static final String USB_PATH = "usb";
    /**
     * Main-session singleton, discarded and rebuilt by every createNewInstance call.
     */
    private static AbsConnectionManager sInstance;
    /**
     * Photo-backup singleton; isPBInstance compares against it by identity to pick the preference
     * file.
     */
    private static WebApiConnectionManager sPBInstance;
    protected LoginData loginData;
    /**
     * Capability flags start false and are read through the getters below; this class never
     * assigns them.
     */
    protected boolean isHaveWebApi = false;
    protected boolean isManager = false;
    protected boolean isSupportArchive = false;
    protected boolean isSupportSharing = false;
    protected boolean isSupportHEICConvert = false;
    protected boolean isHaveMountFolder = false;
    protected boolean isPortalPort = false;
    protected boolean isSupportDrivePromotion = false;
    protected String dsmVersion = "";
    protected Context context;
    /**
     * Set by onLoginSucceed when loginAction returns normally, cleared by logoutAndClearData or
     * setIsLogin.
     */
    private boolean mIsLogin = false;

    /**
     * Persists the type before building the instance, so a getInstance call in a later process
     * rebuilds the same variant. This method itself does not call restoreData, so stored login
     * data is not loaded here.
     */
    public static synchronized AbsConnectionManager createNewInstance(int connectionType) {

        sInstance = null;

        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putInt("type", connectionType).apply();

        if (connectionType == WEB_DAV) {
            sInstance = new WebDavConnectionManager();
        } else if (connectionType == WEB_API) {
            sInstance = new WebApiConnectionManager();
        } else {
            sInstance = new WebDavConnectionManager();
        }

        return sInstance;
    }

    /**
     * Lazily rebuilds the singleton from the stored type and then loads the saved login data. Both
     * static methods lock the class, so the nested createNewInstance call re-enters the same lock.
     */
    public static synchronized AbsConnectionManager getInstance() {

        if (sInstance == null) {
            final SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            final int type = pref.getInt("type", WEB_DAV);
            sInstance = createNewInstance(type);
            // restoreData runs after sInstance is assigned; isPBInstance is false for it, so the
            // main preference file is read.
            sInstance.restoreData();
        }

        return sInstance;
    }

    /**
     * No type is stored for photo backup: this instance is always the Web API variant.
     */
    public static WebApiConnectionManager createNewPBInstance() {

        sPBInstance = new WebApiConnectionManager();

        return sPBInstance;
    }

    public static WebApiConnectionManager getPBInstance() {

        if (sPBInstance == null) {
            sPBInstance = createNewPBInstance();
            // createNewPBInstance has already assigned sPBInstance, so isPBInstance is true inside
            // restoreData and the photo-backup preference file is read.
            sPBInstance.restoreData();
        }

        return sPBInstance;
    }

    public boolean isPBInstance() {

        return (this == sPBInstance);
    }

    public interface ProgressChangeListener {
        void onProgressFinish(int status, String responseBodyString);

        void onProgressUpdate(long acc, String responseBodyString);
    }

    protected AbsConnectionManager() {

        this.context = App.getContext();
    }

    /**
     * Writes loginData, which must be non-null, to this instance's preference file. The password
     * is stored only in its encrypted, encoded form. A null URL is saved as an empty string;
     * restoreData then fails to parse it and composes a URL from the user input.
     */
    private void storeLoginData() {

        final String password = KeyStoreHelper.get(context).encryptAndEncode(loginData.getPassword());
        final SharedPreferences pref = context.getSharedPreferences(isPBInstance() ? PREF_NAME_PB : PREF_NAME, Context.MODE_PRIVATE);
        final URL url = loginData.getUrl();
        pref.edit()
                .putString(PREF_KEY_URL, (url != null) ? url.toString() : "")
                .putString(PREF_KEY_USER_INPUT, loginData.getUserInputAddress())
                .putBoolean(PREF_KEY_IS_HTTPS, loginData.isHttps())
                .putString(PREF_KEY_ACCOUNT, loginData.getAccount())
                .putString(PREF_KEY_PASSWORD, password)
                .putString(PREF_KEY_OTP_CODE, loginData.getOTPCode())
                .putBoolean(PREF_KEY_ENABLE_DEVICE_TOKEN, loginData.getEnableDeviceToken())
                .apply();
    }

    /**
     * Always replaces loginData with a new object. With no stored user input the result is an
     * empty LoginData rather than null, so isDataCleared then returns false.
     */
    void restoreData() {

        loginData = new LoginData();

        final SharedPreferences pref = context.getSharedPreferences(isPBInstance() ? PREF_NAME_PB : PREF_NAME, Context.MODE_PRIVATE);
        // Stored data counts only when the user input address is present and non-empty; otherwise
        // every field keeps its LoginData default.
        if (pref.contains(PREF_KEY_USER_INPUT) && !TextUtils.isEmpty(pref.getString(PREF_KEY_USER_INPUT, ""))) {
            try {
                loginData.setUrl(new URL(pref.getString(PREF_KEY_URL, "")));
            } catch (MalformedURLException e) {
                // No valid stored URL, so compose one from the user input
                final SynoURL synoURL = SynoURL.composeValidURL(pref.getString(PREF_KEY_USER_INPUT, ""), pref.getBoolean(PREF_KEY_IS_HTTPS, false), Common.DSM_HTTP_PORT, Common.DSM_HTTPS_PORT);
                loginData.setUrl(synoURL.getURL());
            }

            loginData.setUserInputAddress(pref.getString(PREF_KEY_USER_INPUT, ""));
            loginData.setIsHttps(pref.getBoolean(PREF_KEY_IS_HTTPS, false));
            loginData.setAccount(pref.getString(PREF_KEY_ACCOUNT, ""));
            // An absent or empty stored password leaves the password null; only a non-empty value
            // is handed to KeyStoreHelper for decryption.
            final String encryptedPasswordBase64 = pref.getString(PREF_KEY_PASSWORD, "");
            String password = null;
            if (!TextUtils.isEmpty(encryptedPasswordBase64)) {
                password = KeyStoreHelper.get(context).decryptAsString(encryptedPasswordBase64,"");
            }
            loginData.setPassword(password);
            loginData.setOTPCode(pref.getString(PREF_KEY_OTP_CODE, ""));
            loginData.setEnableDeviceToken(pref.getBoolean(PREF_KEY_ENABLE_DEVICE_TOKEN, false));
        }
    }

    public LoginData getLoginData() {

        return loginData;
    }

    /**
     * Returns null until a server URL is known; otherwise returns the session client that the
     * subclass supplies.
     */
    public SyHttpClient getDownloadHttpClient(final String strUrl) {
        if (null == loginData || null == loginData.getUrl()) {
            return null;
        }

        return getSessionHttpClient();

    }

    /**
     * Registers one scheme for the logged-in server, https or http by loginData's flag, at the
     * port written in the stored URL. loginData and its URL must be non-null.
     */
    public SchemeRegistry getSchemeRegistry() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        int port = loginData.getUrl().getPort();
        if (loginData.isHttps()) {
            schemeRegistry.register(new Scheme("https", new FakeSocketFactory(), port));
        } else {
            schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), port));
        }
        return schemeRegistry;
    }

    /**
     * Picks the scheme from the given URL's protocol, compared exactly to lowercase "https"; any
     * other protocol gets a plain socket factory. A string that does not parse as a URL falls back
     * to the logged-in server's registry.
     */
    public SchemeRegistry getSchemeRegistry(String strUrl) {
        try {
            URL url = new URL(strUrl);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            int port = url.getPort();
            if (url.getProtocol().equals("https")) {
                schemeRegistry.register(new Scheme("https", new FakeSocketFactory(), port));
            } else {
                schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), port));
            }
            return schemeRegistry;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return getSchemeRegistry();
        }
    }

    public boolean isHaveWebApi() {

        return isHaveWebApi;
    }

    public final boolean isSupportArchive() {

        return isSupportArchive;
    }

    public final boolean isSupportDrivePromotion() {
        return isSupportDrivePromotion;
    }

    public boolean isSupportSharing() {

        return isSupportSharing;
    }

    public boolean isSupportHEICConvert() {

        return isSupportHEICConvert;
    }

    public boolean isPortalPort() {
        return isPortalPort;
    }

    public String getDSMVersion() {
        return dsmVersion;
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    public void setIsLogin(boolean isLogin) {
        mIsLogin = isLogin;
    }

    public boolean isHttps() {

        return ((loginData != null) && loginData.isHttps());
    }

    public String getUserInputAddress() {

        return ((loginData != null && loginData.getUserInputAddress() != null) ? loginData.getUserInputAddress() : "");
    }

    /**
     * The check is case-insensitive, so "IMG_1.HEIC" and "img_1.heic" both match.
     */
    protected boolean isHEIC(String strSource) {

        return (strSource.toLowerCase().endsWith(".heic"));
    }

    /**
     * Returns the host only when RelayUtil.isQuickConnectId accepts it. A plain domain or IP, a
     * null URL or null login data all give an empty string.
     */
    public String getQCID() {
        if (loginData != null) {
            URL url = loginData.getUrl();
            if (url != null) {
                String host = url.getHost();
                if (RelayUtil.isQuickConnectId(host)) {
                    return host;
                }
            }
        }
        return "";
    }


    public String getAccount() {

        return ((loginData != null && loginData.getAccount() != null) ? loginData.getAccount() : "");
    }

    /**
     * Runs the subclass logout on a background AsyncTask. Whether or not logout throws, it then
     * stops everything PunchInfoManager tracks and clears all relay records. The login flag is
     * cleared at once on the calling thread, before the background work runs. loginData stays set,
     * so isDataCleared still returns false.
     */
    public void logoutAndClearData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    AbsConnectionManager.this.logout();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    PunchInfoManager.Companion.getInstance().stopAll();
                    if (context != null) {
                        RelayUtil.clearAllRelayRecords();
                    }
                }
                return null;
            }
        }.execute();

        mIsLogin = false;
    }


    public abstract PersistentCookieStore getCookieStore();

    public abstract void makeDir(String strPath, String strFolder) throws IOException;

    public abstract void logout() throws IOException;

    public abstract void rename(String strSrc, String strDst) throws IOException;

    public abstract String delete(String strSrc) throws IOException;

    public abstract String copy(List<String> strSrcList, String strDst, OverWriteMode overWriteMode) throws IOException;

    public abstract String move(List<String> strSrcList, String strDst, OverWriteMode overWriteMode) throws IOException;

    public abstract ResourceItem getItemInfo(String strSrc) throws IOException;

    public abstract ArrayList<TransferItem> enumRemoteTask() throws IOException;

    public abstract void downloadByQuery(String strRemoteUrl, String strPath, TransferCanceler transferCanceler) throws IOException;

    /**
     * Final public entry point that forwards to the subclass hook; subclasses override
     * downloadByServiceInternal instead.
     */
    public final void downloadByService(String strRemoteUrl, String strPath, long fileSize, TransferCanceler transferCanceler) throws IOException {
        downloadByServiceInternal(strRemoteUrl, strPath, fileSize, transferCanceler);
    }

    protected abstract void downloadByServiceInternal(String strRemoteUrl, String strPath, long fileSize, TransferCanceler transferCanceler) throws IOException;

    public abstract void cancelRemoteTask(TransferItem transferItem) throws IOException;

    public abstract void clearRemoteTask(boolean remain) throws IOException;

    public abstract void deleteTransferTask(String strPath, String strRemoteUrl) throws IOException;

    public abstract RemoteList parseResourceItems(String json) throws Exception;

    public abstract String listPathFolders(String strPath, int offset, int limit, String sortBy, String sortDirection) throws IOException;

    public abstract String getUSBList() throws IOException;

    public abstract void doEjectUSBList(String url) throws IOException;

    public abstract void upload(String strLocalPath, String remotePath, String filename, long fileSize, TransferCanceler transferCanceler) throws IOException;

    public abstract void upload(String strLocalPath, String remotePath, String filename, long fileSize, TransferCanceler transferCanceler, OverWriteMode overWriteMode) throws IOException;

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void testCertificate() throws Exception {
    }

    /**
     * login treats a normal return from this method as success, so failures have to surface as
     * exceptions.
     */
    protected abstract void loginAction(LoginData loginData, boolean loadSysInfo) throws IOException;

    public abstract String getItemUrl(String remotePath);

    public abstract String getThumbUrl(String remotePath, Thumbnail thumbnail);

    protected abstract SyHttpClient getSessionHttpClient();

    public boolean isHaveMountFolder() {
        return isHaveMountFolder;
    }

    public boolean isDeprecated() {

        return false;
    }

    public void login(LoginData loginData) throws IOException {
        login(loginData, false);
    }


    /**
     * onLoginSucceed runs only if loginAction did not throw, so a failed login leaves the previous
     * flag value.
     */
    public void login(LoginData loginData, boolean loadSysInfo) throws IOException {
        loginAction(loginData, loadSysInfo);
        onLoginSucceed();
    }

    /**
     * Before logging in, swaps a relay-ID host for the real address its relay record resolves to.
     * This step is skipped when the host is not a relay ID or when isHaveWebApi is true. loginData
     * and its URL must be non-null.
     */
    public void loginForDocumentProvider() throws IOException {

        String host = loginData.getUrl().getHost();
        boolean isHttps = loginData.isHttps();

        if (RelayUtil.isQuickConnectId(host) && !isHaveWebApi()) {
            RelayRecordKey key = RelayRecordKey.getInstance(host, isHttps);
            RelayRecord relayRecord = RelayUtil.getRelayRecord(key);
            // That is the first login if relayRecord is null
            if (relayRecord == null) {
                relayRecord = RelayUtil.newRelayRecord(host, loginData.isHttps());
            }

            URL realURL = relayRecord.getRealURL();

            // A missing real URL, or one whose protocol differs from the stored URL (for example
            // http against https), triggers a fresh record and a new lookup through RelayManager
            // with the default service ping.
            if (realURL == null || !realURL.getProtocol().equals(loginData.getUrl().getProtocol())) {
                RelayUtil.newRelayRecord(host, loginData.isHttps());
                relayRecord = RelayManager.getInstance().fetchRealURL(RelayRecordKey.getInstance(host, isHttps), new DefaultServicePingBuilder(), false, false);
                realURL = relayRecord.getRealURL();
            }
            // The login that follows goes to this resolved address instead of the relay ID.
            loginData.setUrl(realURL);


        }

        login(loginData);


    }

    private void onLoginSucceed() {

        mIsLogin = true;
    }

    /**
     * Replaces loginData and persists it at once to this instance's preference file.
     */
    protected void setLoginData(final LoginData loginData) {

        this.loginData = loginData;
        storeLoginData();
    }

    /**
     * Reuses the existing LoginData object when there is one. Fields not set here, such as the OTP
     * code and the device-token flag, keep their old values and are persisted along with the new
     * ones.
     */
    protected void setLoginData(URL url, String userInput, boolean isHttps, String account, String password) {

        if (null == loginData) {
            loginData = new LoginData();
        }

        loginData.setUrl(url);
        loginData.setUserInputAddress(userInput);
        loginData.setIsHttps(isHttps);
        loginData.setAccount(account);
        loginData.setPassword(password);
        setLoginData(loginData);
    }

    public boolean isDataCleared() {

        return (loginData == null);
    }

    /**
     * Returns one page of a remote folder listing, using two cache levels held by CacheManager: a
     * parsed RemoteList in memory and a JSON file per folder. The photo-backup instance always
     * asks the server and never caches. Caches are read only for the first page (offset 0) in
     * CACHE_MODE, memory first and then the file.
     */
    public RemoteList listPathItems(CacheFileManager.EnumMode enumMode, String strSrc, int offset, int limit, RemoteFileSortType remoteFileSortType, FileSortOrder fileSortOrder) throws Exception {
        String sortBy = remoteFileSortType.getValue();
        String sortDirection = fileSortOrder.getValue();

        if (isPBInstance()) {
            return parseResourceItems(listPathFolders(strSrc, offset, limit, sortBy, sortDirection));
        }

        CacheManager cm = CacheManager.getInstance();
        File file = new File(cm.getFileRealPath(strSrc));

        if ((offset == 0) && (enumMode == CacheFileManager.EnumMode.CACHE_MODE) && !isPBInstance()) {

            RemoteList l = cm.getMemCache(strSrc);
            if (l != null) {
                return l;
            }

            // The file holds the raw JSON of the last first-page response; its lines are joined
            // without separators and parsed again. The parsed result is not put back into the
            // memory cache.
            if (file.exists()) {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                String line;

                String strCache = "";
                while ((line = bufferedReader.readLine()) != null) {
                    strCache += line;
                }
                bufferedReader.close();

                return parseResourceItems(strCache);
            }
        }

        String json = listPathFolders(strSrc, offset, limit, sortBy, sortDirection);
        RemoteList list = parseResourceItems(json);

        // A first page overwrites the cache file with the raw JSON and the memory entry with the
        // parsed list, which also stamps the refresh date in CacheManager.
        if (offset == 0) {
            if (file.exists() || file.createNewFile()) {
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(json);
                fileWriter.close();
            }

            cm.putMemCache(strSrc, list);

        } else {
            if (cm.getMemCache(strSrc) != null) {
                // Locking this manager keeps two page loads from appending to the same cached list
                // at once.
                synchronized (this) {
                    // Only append pages that come after the cached offset
                    RemoteList rl = cm.getMemCache(strSrc);
                    if (rl.getOffset() < list.getOffset()) {
                        rl.addNewList(list);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Reads the device list from a file named usb in the main cache base folder when that file
     * exists and the mode is CACHE_MODE. Otherwise it fetches the list from the subclass and
     * rewrites the file. Either way the JSON is parsed with Gson and the map from
     * USBDevicesResponseVo is returned.
     */
    public Map<String, String> getUSBList(CacheFileManager.EnumMode enumMode) throws IOException {
        String strPath = CacheManager.getInstance().getBaseFolderName();
        File file = new File(strPath, USB_PATH);

        String strContent;
        if (file.exists() && (enumMode == CacheFileManager.EnumMode.CACHE_MODE)) {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            String line;
            strContent = "";
            while ((line = bufferedReader.readLine()) != null) {
                strContent += line;
            }
            bufferedReader.close();
        } else {
            strContent = getUSBList();
            if (file.exists() || file.createNewFile()) {
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(strContent);
                fileWriter.close();
            }
        }

        USBDevicesResponseVo usbDevicesResponseVo = new Gson().fromJson(strContent, USBDevicesResponseVo.class);
        return usbDevicesResponseVo.getUsbList();
    }

    /**
     * Opens the content or file URI through the ContentResolver; a FileNotFoundException gives
     * null instead of an exception.
     */
    public InputStream getInputStream(String strPath) throws IOException {
        InputStream inputStream = null;
        ContentResolver contentResolver = context.getContentResolver();

        try {
            inputStream = contentResolver.openInputStream(Uri.parse(strPath));
        } catch (FileNotFoundException e) {
            return null;
        }

        return inputStream;
    }

    /**
     * True only when the stored host is a relay ID and the connectivity recorded for that host and
     * https flag is 6 or 7. loginData must be non-null.
     */
    private boolean isHolePunchOrRelayTunnel() {
        URL url = loginData.getUrl();
        boolean isHttps = loginData.isHttps();
        String host;

        if (url == null) {
            return false;
        }

        host = url.getHost();
        if (!RelayUtil.isQuickConnectId(host)) {
            return false;
        }

        // Connectivity 6 and 7 are the hole-punch and relay tunnel types
        int conn = RelayUtil.getConnectivity(RelayRecordKey.getInstance(host, isHttps));
        return conn == 6 || conn == 7;
    }

    /**
     * Shown only for a logged-in https session that is not tunnelled. For example, an https
     * session whose relay record reports connectivity 7 returns false.
     */
    public boolean showOpenOverHttp() {
        return isLogin() && isHttps() && !isHolePunchOrRelayTunnel();
    }

    protected SyHttpClient createSyHttpClient(PersistentCookieStore persistentCookieStore) {
        return createSyHttpClient(persistentCookieStore, null);
    }

    /**
     * Builds a new client on every call, with connect and read timeouts of 120000 ms (120 s) and
     * setVerifyCertificate(false). Cookies go to the given persistent store with every cookie
     * accepted, and a certificate interceptor is bound to the user input address. That interceptor
     * reads loginData, so loginData must be non-null.
     */
    protected SyHttpClient createSyHttpClient(PersistentCookieStore persistentCookieStore, String userAgent) {
        SyHttpClient httpClient = new SyHttpClient(new OkHttpClient(), userAgent);
        httpClient.setConnectTimeout(120000L, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(120000L, TimeUnit.MILLISECONDS);
        httpClient.setVerifyCertificate(false);
        // Allow both TLS and cleartext connections
        httpClient.connectionSpecs(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT);

        CookieManager cookieManager = new CookieManager(
                persistentCookieStore, CookiePolicy.ACCEPT_ALL);
        httpClient.setCookieHandler(cookieManager);

        httpClient.addInterceptor(new SynoCertificateInterceptor(httpClient, context, loginData.getUserInputAddress()));
        return httpClient;
    }

    /**
     * Returns the value of the cookie named "id" (matched without regard to case) stored for the
     * server URL. It gives an empty string when there is no cookie store, no login data, no URL or
     * no matching cookie.
     */
    public String getSessionIdFromCookie() {
        if (getCookieStore() == null || loginData == null) {
            return "";
        }
        try {
            String sessionName = "id";
            URL url = loginData.getUrl();
            boolean isHttps = loginData.isHttps();
            if (url == null) {
                return "";
            }
            String host = url.getHost();

            // For a relay-ID host, cookies are looked up under the real URL from its relay record
            // when a record exists.
            if (RelayUtil.isQuickConnectId(host)) {
                RelayRecordKey relayRecordKey = RelayRecordKey.getInstance(host, isHttps);
                RelayRecord relayRecord = RelayUtil.getRelayRecord(relayRecordKey);
                if (relayRecord != null) {
                    url = relayRecord.getRealURL();
                }
            }
            // A relay record without a real URL leaves url null here.
            if (url == null) {
                return "";
            }
            // A URL that is not a valid URI throws here; the error is logged and an empty string
            // is returned.
            URI uri = url.toURI();
            PersistentCookieStore cookieStore = getCookieStore();
            final List<HttpCookie> cookies = cookieStore.get(uri);
            for (HttpCookie cookie : cookies) {
                if (cookie.getName().equalsIgnoreCase(sessionName)) {
                    return cookie.getValue();
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "getSessionId", e);
        }
        return "";
    }

}
