/*
 * Wraps a NAS's HTTP Web API for file work, covering listing, copy, move, delete, upload, download
 * links, sharing, favorites, search, background tasks and photo backup. Almost every request goes
 * through doWebApiQuery, which appends the api, method and version fields, encodes the form values
 * and posts them to a URL built from the login URL plus the API's path. loginAction must run
 * first: it stores the login data, loads the server's API table into mKnownAPIs, then logs in or
 * reuses a session, and finally reads file-service and server-version info.
 * getApiMaxSupportedVersion picks, for each API, the highest version both sides know. When that
 * version is 1, most paths are sent through the escaping parameter types instead of the plain
 * ones. The shared state is the API table, the lazily built HTTP client with its cookie store, and
 * the in-flight photo-backup call.
 */
package com.zalvono.DSfile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvono.DSfile.api.Api;
import com.zalvono.DSfile.api.parameter.ApiParameter;
import com.zalvono.DSfile.api.parameter.CompositeApiParameter;
import com.zalvono.DSfile.api.parameter.CompositeEscapeApiParameter;
import com.zalvono.DSfile.api.parameter.SingleApiParameter;
import com.zalvono.DSfile.api.parameter.SingleEscapeApiParameter;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.fragments.SearchResultFragment;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.ResourceItemFactory;
import com.zalvono.DSfile.item.resource.ShareLinkItem;
import com.zalvono.DSfile.item.transfer.TransferItem;
import com.zalvono.DSfile.item.transfer.TransferItemFactory;
import com.zalvono.DSfile.photobackup.BackupItem;
import com.zalvono.DSfile.photobackup.ThumbnailUtil;
import com.zalvono.DSfile.photobackup.UploadResult;
import com.zalvono.DSfile.provider.ObjectProvider;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.DownloadServiceIntentUtils;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.DSfile.util.data.RemoteFileSortType;
import com.zalvono.DSfile.util.data.Thumbnail;
import com.zalvono.DSfile.vos.BaseVo;
import com.zalvono.DSfile.vos.CoreDeskInitDataVo;
import com.zalvono.DSfile.vos.DirSizeStatusVo;
import com.zalvono.DSfile.vos.EncryptVo;
import com.zalvono.DSfile.vos.FileStationInfoVo;
import com.zalvono.DSfile.vos.FileStationShareAdapterVo;
import com.zalvono.DSfile.vos.FileStationWormVo;
import com.zalvono.DSfile.vos.LoginVo;
import com.zalvono.DSfile.vos.MD5StatusVo;
import com.zalvono.DSfile.vos.QueryVo;
import com.zalvono.DSfile.vos.Share;
import com.zalvono.DSfile.vos.ShareLink;
import com.zalvono.DSfile.vos.ShareLinkVo;
import com.zalvono.DSfile.vos.ShareLinksVo;
import com.zalvono.DSfile.vos.TaskListVo;
import com.zalvono.DSfile.vos.TaskStatusVo;
import com.zalvono.DSfile.vos.TaskVo;
import com.zalvono.DSfile.webapi.exceptions.WebApiLoginException;
import com.zalvono.lib.manager.CacheFileManager;
import com.zalvono.lib.net.NetworkUtil;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.trustdevice.TrustDeviceManager;
import com.zalvono.sylibx.syhttp3.SyHttpClient;
import com.zalvono.sylibx.syhttp3.cookieStore.CipherPersistentCookieStore;
import com.zalvono.sylibx.syhttp3.cookieStore.PersistentCookieStore;
import com.zalvono.sylibx.syhttp3.relay.RelayException;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylibx.syhttp3.requestBody.SyFormEncodingBuilder;
import com.zalvono.sylibx.syhttp3.requestBody.SyMultipartBuilder;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * FileStation connection manager built on the DSM Web API.
 */
public class WebApiConnectionManager extends AbsConnectionManager {

    /**
     * API names as they appear in the server's info table. Each is a key into mKnownAPIs, so a
     * name the server did not advertise makes any request for it fail with "Unsupported API"
     * before anything is sent.
     */
    public static final String SYNO_API_AUTH = "SYNO.API.Auth";
    public static final String SYNO_API_INFO = "SYNO.API.Info";
    public static final String SYNO_API_ENCRYPTION = "SYNO.API.Encryption";
    public static final String SYNO_CORE_DESKTOP_TIMEOUT = "SYNO.Core.Desktop.Timeout";
    public static final String SYNO_FILESTATION_INFO = "SYNO.FileStation.Info";
    public static final String SYNO_FILESTATION_LIST = "SYNO.FileStation.List";
    public static final String SYNO_FILESTATION_DELETE = "SYNO.FileStation.Delete";
    public static final String SYNO_FILESTATION_SHARING = "SYNO.FileStation.Sharing";
    public static final String SYNO_FILESTATION_COPYMOVE = "SYNO.FileStation.CopyMove";
    public static final String SYNO_FILESTATION_RENAME = "SYNO.FileStation.Rename";
    public static final String SYNO_FILESTATION_CREATEFOLDER = "SYNO.FileStation.CreateFolder";
    public static final String SYNO_FILESTATION_PHOTO_UPLOAD = "SYNO.FileStation.PhotoUpload";
    public static final String SYNO_FILESTATION_UPLOAD = "SYNO.FileStation.Upload";
    public static final String SYNO_FILESTATION_MD5 = "SYNO.FileStation.MD5";
    public static final String SYNO_FILESTATION_DIRSIZE = "SYNO.FileStation.DirSize";
    public static final String SYNO_FILESTATION_DOWNLOAD = "SYNO.FileStation.Download";
    public static final String SYNO_FILESTATION_BACKGROUNDTASK = "SYNO.FileStation.BackgroundTask";
    public static final String SYNO_FILESTATION_COMPRESS = "SYNO.FileStation.Compress";
    public static final String SYNO_FILESTATION_EXTRACT = "SYNO.FileStation.Extract";
    public static final String SYNO_FILESTATION_THUMB = "SYNO.FileStation.Thumb";
    public static final String SYNO_FILESTATION_FAVOIRTE = "SYNO.FileStation.Favorite";
    public static final String SYNO_FILESTATION_VIRTUALFOLDER = "SYNO.FileStation.VirtualFolder";
    public static final String SYNO_FILESTATION_SEARCH = "SYNO.FileStation.Search";
    public static final String SYNO_SYNOLOGYDRIVE_FILES = "SYNO.SynologyDrive.Files";
    public static final String SYNO_USB = "SYNO.Core.ExternalDevice.Storage.USB";
    private static final String TAG = WebApiConnectionManager.class.getSimpleName();
    /**
     * Client-side versions above 1 that this code can speak, per API. getApiMaxSupportedVersion
     * keeps those not above the server's maximum and takes the largest. APIs absent from this map
     * are always resolved to version 1.
     */
    private static final HashMap<String, int[]> sApiExtendedVersionMap;
    /**
     * Inserted between the login URL's own path and the API's path, both in getConnectURL and in
     * the link prefixes returned by getWebApiUrlPrefix.
     */
    private static final String BASE_URL = "/webapi/";
    private static final String QUERY_PATH = "query.cgi";
    /**
     * Form field names that doWebApiQuery and uploadInternal add to every request, after the
     * caller's own fields.
     */
    private static final String API = "api";
    private static final String VERSION = "version";
    private static final String METHOD = "method";

    /**
     * 10 seconds
     */
    private static final int QUERY_ALL_TIMEOUT = 10 * 1000;

    /**
     * Also the fallback returned by getApiMaxSupportedVersion when none of an API's extended
     * versions fits the server, and the fixed version used by logout.
     */
    public static final int WEBAPI_AUTH_VERSION = 1;

    public static final int WEBAPI_AUTH_VERSION_PORTAL = 4;

    public static final int WEBAPI_AUTH_VERSION_OTP_ENFORCED = 5;

    /**
     * First auth version that accepts a trusted device id on login.
     */
    public static final int WEBAPI_AUTH_VERSION_6_TRUST_DEVICE = 6;

    static {
        sApiExtendedVersionMap = new HashMap<>();
        // Order inside the array does not matter, because the highest fitting value is picked. If
        // the server's auth maximum is 5, the filter keeps 4 and 5, so the result is 5. If the
        // maximum is 3, nothing fits and the result falls back to 1.
        sApiExtendedVersionMap.put(SYNO_API_AUTH, new int[]{WEBAPI_AUTH_VERSION_PORTAL,
                WEBAPI_AUTH_VERSION_OTP_ENFORCED, WEBAPI_AUTH_VERSION_6_TRUST_DEVICE});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_INFO, new int[]{2});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_LIST, new int[]{2});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_DELETE, new int[]{2});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_COPYMOVE, new int[]{3});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_CREATEFOLDER, new int[]{2});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_RENAME, new int[]{2});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_DOWNLOAD, new int[]{2});
        // Both 2 and 3 are listed. Version 3 also changes how overwrite is sent, but
        // isSupportUploadRename reads the server's maximum directly rather than this entry.
        sApiExtendedVersionMap.put(SYNO_FILESTATION_UPLOAD, new int[]{ 2, 3 });
        sApiExtendedVersionMap.put(SYNO_FILESTATION_PHOTO_UPLOAD, new int[]{ 2, 3 });
        sApiExtendedVersionMap.put(SYNO_FILESTATION_BACKGROUNDTASK, new int[]{3});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_MD5, new int[]{2});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_DIRSIZE, new int[]{2});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_SHARING, new int[]{3});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_COMPRESS, new int[]{3});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_EXTRACT, new int[]{2});
        // Version 3 of this API is what supportHEICConvert checks for, again by reading the
        // server's maximum directly.
        sApiExtendedVersionMap.put(SYNO_FILESTATION_THUMB, new int[]{2, 3});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_FAVOIRTE, new int[]{2});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_VIRTUALFOLDER, new int[]{2});
        sApiExtendedVersionMap.put(SYNO_FILESTATION_SEARCH, new int[]{2});
    }

    /**
     * Holds path, version range and request format per API name. It starts with just the info API
     * so queryAll can be routed, and is then filled from the server's reply. Every request method
     * reads from it, so it must be populated by loginAction (or testCertificate) before use.
     */
    private final Map<String, Api> mKnownAPIs = new HashMap<>();
    /**
     * getCookieStore returns this for normal instances. getHttpClient replaces it with a fresh
     * cipher-backed store when it first builds a client for a normal instance.
     */
    private PersistentCookieStore mCookieStore;
    /**
     * Only assigned when a photo-backup instance builds its client. It uses a separately named
     * cipher store, so backup cookies are kept apart from the normal session.
     */
    private PersistentCookieStore mPBCookieStore;
    /**
     * Built lazily by getHttpClient and reused for every request afterwards. Its timeouts are
     * changed in place by queryAll.
     */
    private SyHttpClient httpClient;

    /**
     * Last photo-backup upload call, set by uploadForPB so that cancelPhotoBackup can cancel it
     * from another thread.
     */
    private Call mCurrentPBHttpPost = null;

    public WebApiConnectionManager() {
        // Seed entry so that the very first request, the info query in queryAll, can be resolved
        // to query.cgi before the server's table is known.
        mKnownAPIs.put(SYNO_API_INFO, new Api(0x0001, 1, QUERY_PATH, ""));
        // Initial store from ObjectProvider. It is kept only until getHttpClient creates the
        // client, which swaps in a new store.
        mCookieStore = ObjectProvider.provideCookieStore(context);
        isHaveWebApi = true;
    }

    @Override
    public PersistentCookieStore getCookieStore() {
        // Chooses between the two stores by instance kind. For a photo-backup instance this is
        // null until getHttpClient has run.
        return isPBInstance() ? mPBCookieStore : mCookieStore;
    }

    /**
     * Builds and sends one Web API POST and returns the open Response. The caller must consume or
     * close it, which parseResponseToVo, body().string() or close() do. An unknown API name or an
     * out-of-range version throws IOException before any network use. A non-2xx status throws
     * WebIOException.
     */
    private Response doWebApiQuery(String api, String method, int version,
            List<ApiParameter> parameters) throws IOException {
        // The list is copied because callers pass fixed-size or immutable lists (Arrays.asList,
        // Collections.emptyList, singletonList), and adding the three routing fields to those
        // would throw UnsupportedOperationException.
        List<ApiParameter> paras = new ArrayList<>(parameters);
        paras.add(new SingleApiParameter(API, api));
        paras.add(new SingleApiParameter(METHOD, method));
        paras.add(new SingleApiParameter(VERSION, version));
        // Parameter order is kept: the caller's fields first, then api, method and version.
        List<Pair<String, String>> postFields = createNameValuePairs(api, paras);

        SyFormEncodingBuilder multipartBuilder = new SyFormEncodingBuilder().addAll(postFields);
        return connect(getConnectURL(api, version), multipartBuilder.build());
    }

    /**
     * Turns parameters into name/value pairs. For APIs whose table entry asks for JSON, each value
     * comes from getJsonEncodeValue, otherwise from getValue. Duplicate keys are kept as separate
     * pairs.
     */
    private List<Pair<String, String>> createNameValuePairs(String apiName, List<ApiParameter> parameters) throws IOException {
        Api api = mKnownAPIs.get(apiName);
        if (api == null) {
            throw new IOException("Unsupported API: " + apiName);
        }

        Stream<Pair<String, String>> stream;
        if (api.isRequestFormatJson()) {
            stream = parameters.stream().map(para -> new Pair<>(para.getKey(), para.getJsonEncodeValue()));
        } else {
            stream = parameters.stream().map(para -> new Pair<>(para.getKey(), para.getValue()));
        }

        return stream.collect(Collectors.toList());
    }

    private URL getConnectURL(String api, int version) throws IOException {
        URL loginUrl = loginData.getUrl();
        if (loginUrl == null) {
            // Unchecked, so it escapes through callers' IOException handling. Reaching any request
            // before setLoginData therefore fails loudly.
            throw new IllegalArgumentException("loginUrl == null");
        }

        String protocol = loginUrl.getProtocol();
        String host = loginUrl.getHost();
        int port = loginUrl.getPort();
        String path = loginUrl.getFile() + BASE_URL + getPhpPath(api, version);

        return new URL(protocol, host, port, path);
    }

    /**
     * Base used by all the link builders. With no login URL it returns an empty string, so links
     * then start with "/fbdownload" or "/webmanif" and carry no host.
     */
    private String getServerUrlPrefix() {
        URL url = loginData.getUrl();
        return url == null ? "" : RelayUtil.getRealURL(url, loginData.isHttps()).toString();
    }

    private String getWebApiUrlPrefix() {
        return getServerUrlPrefix() + BASE_URL;
    }

    /**
     * Runs synchronously on the calling thread. Callers must not invoke the request methods from a
     * thread that may not block.
     */
    private Response connect(URL url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();

        return successful(getHttpClient().newCall(request).execute());
    }

    /**
     * A non-2xx HTTP status closes the response and becomes a WebIOException carrying that
     * status. API-level errors inside a 200 reply are left to the caller's parse.
     */
    private static Response successful(Response response) throws WebIOException {
        if (!response.isSuccessful()) {
            response.close();
            throw new WebIOException(response.code());
        }
        return response;
    }

    /**
     * Lazily builds the single client with double-checked locking on the class object. The cookie
     * store is fixed at creation by isPBInstance, so an instance keeps whichever store it first
     * got.
     */
    public SyHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (WebApiConnectionManager.class) {
                // Second check under the lock, so that two threads racing past the outer check
                // still create only one client.
                if (httpClient != null) return httpClient;

                if (isPBInstance()) {
                    mPBCookieStore = new CipherPersistentCookieStore(App.getContext(), "synoPhotoBackup");
                    httpClient = createSyHttpClient(mPBCookieStore);
                } else {
                    mCookieStore = new CipherPersistentCookieStore(App.getContext());
                    httpClient = createSyHttpClient(mCookieStore);
                }
            }
        }

        return httpClient;
    }

    @Override
    protected SyHttpClient getSessionHttpClient() {
        return getHttpClient();
    }

    /**
     * Returns the API's path after checking that the version lies within the server's advertised
     * range. For example, with a range of 1 to 3, a request at version 4 or 0 throws "Unsupported
     * API version" and nothing is sent.
     */
    private String getPhpPath(String api, int version) throws IOException {
        Api knownAPI = mKnownAPIs.get(api);
        if (knownAPI == null) {
            throw new IOException("Unsupported API: " + api);
        }

        if (version > knownAPI.getMaxVersion() || version < knownAPI.getMinVersion()) {
            throw new IOException("Unsupported API version: " + version);
        }

        return knownAPI.getPath();
    }

    /**
     * Negotiates the version used for an API. It returns 1 when either the server did not list the
     * API or the client has no extended versions for it. Otherwise it returns the largest client
     * version not above the server's maximum.
     */
    private int getApiMaxSupportedVersion(String api) {
        Api dsmApi = mKnownAPIs.get(api);
        int[] extendVersions = sApiExtendedVersionMap.get(api);

        if (dsmApi == null || extendVersions == null) {
            return 1;
        }

        int serverMax = dsmApi.getMaxVersion();

        // Example: upload has {2, 3}. A server maximum of 2 yields 2, a maximum of 3 or more
        // yields 3, and a maximum of 1 leaves nothing after the filter, so the orElse value of 1
        // is used.
        return Arrays.stream(extendVersions)
                .filter(v -> v <= serverMax)
                .max()
                .orElse(WEBAPI_AUTH_VERSION);
    }

    /**
     * True only when the server advertises sharing at version 3 or above, since the client's own
     * list for sharing contains only 3.
     */
    public boolean supportNewShare() {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_SHARING);
        return version >= 3;
    }

    /**
     * Returns true exactly when the negotiated download version is 1, which covers a server
     * maximum of 1 or a missing download API.
     */
    public boolean supportDownloadLink() {
        int downloadVer = getApiMaxSupportedVersion(SYNO_FILESTATION_DOWNLOAD);
        return downloadVer < 2; // version 2 need id to download
    }

    /**
     * True when the server's auth maximum reaches 6, so that 6 survives the filter.
     */
    public boolean canSupportTrustDevice() {
        int dsmApiAuthVer = getApiMaxSupportedVersion(SYNO_API_AUTH);
        return dsmApiAuthVer >= WEBAPI_AUTH_VERSION_6_TRUST_DEVICE;
    }

    @Override
    public void loginAction(LoginData loginData, boolean checkWithSession) throws IOException {
        // Stored first because getConnectURL reads the login URL for every request that follows.
        setLoginData(loginData);

        // The API table must be loaded before anything else, because every later call resolves its
        // path and version through mKnownAPIs.
        queryAll();

        boolean hasTimeoutAPI = mKnownAPIs.containsKey(SYNO_CORE_DESKTOP_TIMEOUT);

        // A photo-backup instance refuses servers that lack the desktop timeout API. That API is
        // the one testSession calls to check an existing session.
        if (isPBInstance() && !hasTimeoutAPI) {
            throw new WebApiLoginException(WebApiLoginException.CUSTOM_PHOTO_BACKUP_NOT_SUPPORTED);
        }

        // With checkWithSession, stored cookies are tried first. Any IOException from the check,
        // including an API error code, falls back to a full login.
        if (checkWithSession) {
            try {
                testSession();
            } catch (IOException e) {
                login();
            }
        } else {
            login();
        }

        // These run after authentication and in this order: initDsmVersion reads isManager, which
        // getFileStationInfo sets, and isHaveMountFolders lists folders using the live session.
        getFileStationInfo();
        initDsmVersion();
        isHaveMountFolder = isHaveMountFolders();
    }

    /**
     * Sends a lightweight check request. parseResponseToVo turns a non-success reply into a
     * FileStationWebApiException, which loginAction takes as a sign that the session is gone.
     */
    private void testSession() throws IOException {
        Response response = doWebApiQuery(SYNO_CORE_DESKTOP_TIMEOUT, "check", 1, Collections.emptyList());
        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    /**
     * Fetches the server's encryption parameters and then logs in with them. If the encryption
     * reply parses to null, no login request is sent and loginAction carries on.
     */
    private void login() throws IOException {
        CgiEncryption encryption = getEncryptionData();
        if (encryption == null) {
            return;
        }
        loginDsm(encryption);
    }

    /**
     * Loads the server's API table with 10-second timeouts. After a successful load the timeouts
     * become 120 seconds for all later requests through the shared client.
     */
    private void queryAll() throws IOException {
        try {
            List<ApiParameter> paras = new ArrayList<>();
            paras.add(new SingleApiParameter("query", "all"));

            // Timeouts are set on the shared client itself, so they affect every request made
            // through it, not just this query.
            getHttpClient().setConnectTimeout(QUERY_ALL_TIMEOUT, TimeUnit.MILLISECONDS);
            getHttpClient().setReadTimeout(QUERY_ALL_TIMEOUT, TimeUnit.MILLISECONDS);
            Response response = doWebApiQuery(SYNO_API_INFO, "query", 1, paras);
            QueryVo vo = Utils.parseResponseToVo(response, QueryVo.class, r -> new FileStationWebApiException(r.getCode()));

            if (vo == null) {
                return;
            }

            // The server's entries overwrite same-named keys, including the seeded info entry, so
            // later calls use the server's own paths and ranges.
            mKnownAPIs.putAll(vo.getData());
            // check if support fileStation
            if (!mKnownAPIs.containsKey(SYNO_FILESTATION_INFO)) {
                throw new WebApiLoginException(-100);
            }
            getHttpClient().setConnectTimeout(120 * 1000, TimeUnit.MILLISECONDS);
            getHttpClient().setReadTimeout(120 * 1000, TimeUnit.MILLISECONDS);
        } catch (SSLException e) {
            throw e;
        } catch (IOException e) {
            // Relay errors carry a number that is mapped to a specific login code: 19 becomes
            // RELAY_ERR_DISABLED, 100 becomes RELAY_ERR_QC_DS_OFFLINE and 4 becomes
            // RELAY_ERR_QC_ID_NOT_FOUND. Any other IOException ends up as WEB_API_DS_UNTOUCHABLE.
            if (e instanceof RelayException) {
                RelayException r = (RelayException) e;
                // map relay error numbers to login error codes
                if (r.getErrno() == 19) {
                    throw new WebApiLoginException(WebApiLoginException.RELAY_ERR_DISABLED);
                } else if (r.getErrno() == 100) {
                    throw new WebApiLoginException(WebApiLoginException.RELAY_ERR_QC_DS_OFFLINE);
                } else if (r.getErrno() == 4) {
                    throw new WebApiLoginException(WebApiLoginException.RELAY_ERR_QC_ID_NOT_FOUND);
                }
            }
            throw new WebApiLoginException(WebApiLoginException.WEB_API_DS_UNTOUCHABLE);
        }
    }

    /**
     * Reads the public key, the cipher field name and the token from the server, and records the
     * clock offset. The returned CgiEncryption is used once, by loginDsm. A null parse result
     * returns null, which makes login skip the login request.
     */
    private CgiEncryption getEncryptionData() throws IOException {
        Response rsp = doWebApiQuery(SYNO_API_ENCRYPTION, "getinfo", 1, Collections.emptyList());
        EncryptVo responseObj = Utils.parseResponseToVo(rsp, EncryptVo.class, null);
        if (responseObj == null) {
            return null;
        }

        // Initialize Cgi Encryption
        CgiEncryption cgiEncryption = new CgiEncryption();

        EncryptVo.CipherData data = responseObj.getData();
        cgiEncryption.setPublicKeyFromB64PKCS(data.getPublicKey());
        cgiEncryption.setCipherText(data.getCipherKey());
        cgiEncryption.setCipherToken(data.getCipherToken());

        // Offset in seconds between the server and device clocks. For example, a server time of
        // 1000 against a local 990 gives +10. It lets the encryption account for clock skew.
        int timeBias = data.getServerTime() - (int) (System.currentTimeMillis() / 1000);
        cgiEncryption.setTimeBias(timeBias);
        return cgiEncryption;
    }

    /**
     * Sends the login request. The account and password are encrypted together, and everything
     * else, such as session, OTP and device id, goes in plain form fields. Login API errors become
     * WebApiLoginException with the server's code.
     */
    private void loginDsm(final CgiEncryption cgiEncryption) throws IOException {
        List<Pair<String, String>> pairs = Arrays.asList(
                new Pair<>("account", loginData.getAccount()),
                new Pair<>("passwd", loginData.getPassword())
        );
        List<Pair<String, String>> postFields = cgiEncryption.encryptFromParamList(pairs);

        List<ApiParameter> paras = new ArrayList<>();
        // The encrypted blob is taken from the first returned pair and sent under the field name
        // the server supplied as its cipher key.
        paras.add(new SingleApiParameter(cgiEncryption.getCipherText(), postFields.get(0).getSecond()));
        paras.add(new SingleApiParameter("session", "FileStation"));
        // Client time is in whole seconds, matching the unit used for the time bias above.
        paras.add(new SingleApiParameter("client_time", System.currentTimeMillis() / 1000));

        int ver = getApiMaxSupportedVersion(SYNO_API_AUTH);
        // The OTP code is sent once and then cleared from loginData. A later re-login therefore
        // asks for a new code instead of resending a used one.
        if (!TextUtils.isEmpty(loginData.getOTPCode())) {
            paras.add(new SingleApiParameter("otp_code", loginData.getOTPCode()));
            // Device-token enrollment is requested only together with an OTP code, when the
            // negotiated auth version is at least 6 and the user opted in.
            if (canSupportTrustDevice() && loginData.getEnableDeviceToken()) {
                paras.add(new SingleApiParameter("enable_device_token", "yes"));
            }
            loginData.setOTPCode(null);
        }

        URL loginURL = loginData.getUrl();

        // On auth version 6 or higher, a device id saved by an earlier login for this host and
        // account is sent with the device model name. This lets the server recognise a trusted
        // device.
        if (ver >= WEBAPI_AUTH_VERSION_6_TRUST_DEVICE) {
            String did = TrustDeviceManager.getInstance(App.getContext()).getDeviceId(
                    loginURL.getHost(), loginData.getAccount());
            if (!TextUtils.isEmpty(did)) {
                paras.add(new SingleApiParameter("device_id", did));
                paras.add(new SingleApiParameter("device_name", Build.MODEL + " - DS file"));
            }
        }

        Response response = doWebApiQuery(SYNO_API_AUTH, "login", ver, paras);
        LoginVo obj = Utils.parseResponseToVo(response, LoginVo.class, r -> new WebApiLoginException(r.getCode()));
        if (obj == null) {
            return;
        }

        // Copied from the login reply and kept in the inherited field for later use.
        this.isPortalPort = obj.isPortalPort();

        // A device id returned by the server is stored under host and account, so the next login's
        // lookup above can find it.
        String newDid = obj.getDid();
        if (!TextUtils.isEmpty(newDid)) {
            TrustDeviceManager tdm = TrustDeviceManager.getInstance(App.getContext());
            tdm.addDeviceId(loginURL.getHost(), loginData.getAccount(), newDid);
        }
    }

    /**
     * Reads the user's file-service capabilities after login. Version 1 uses the method name
     * "getinfo" and later versions use "get". Every API error, whatever its code, becomes a
     * NO_FILE_STATION_PERMISSION login error.
     */
    private void getFileStationInfo() throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_INFO);
        String method = version == 1 ? "getinfo" : "get";
        Response response = doWebApiQuery(SYNO_FILESTATION_INFO, method, version, Collections.emptyList());
        FileStationInfoVo responseObj = Utils.parseResponseToVo(response, FileStationInfoVo.class, r -> new WebApiLoginException(WebApiLoginException.NO_FILE_STATION_PERMISSION));
        if (responseObj == null) {
            return;
        }
        this.isManager = responseObj.getData().isManager();
        this.isSupportSharing = responseObj.getData().isSupportSharing();
        // Worked out here from the API table rather than from the reply, because HEIC conversion
        // depends only on the thumbnail API reaching version 3.
        this.isSupportHEICConvert = supportHEICConvert();
    }

    /**
     * Reads the server's version through the init-data API. Failures are swallowed, so the version
     * fields keep whatever values they held before.
     */
    private void initDsmVersion() {
        int initDataVersion = getApiMaxSupportedVersion("SYNO.Core.Desktop.Initdata");
        Api dsmApi = mKnownAPIs.get(SYNO_API_AUTH);
        // The auth API's raw server maximum, not the negotiated version, picks the method name: 7
        // or more sends "get_user_service", otherwise "get".
        int authVersion = dsmApi != null ? dsmApi.getMaxVersion() : 1;
        boolean hasSynoDrive = mKnownAPIs.get(SYNO_SYNOLOGYDRIVE_FILES) != null;

        try {
            Response response;
            if (authVersion >= 7) {
                response = doWebApiQuery("SYNO.Core.Desktop.Initdata", "get_user_service", initDataVersion, Collections.emptyList());
            } else {
                response = doWebApiQuery("SYNO.Core.Desktop.Initdata", "get", initDataVersion, Collections.emptyList());
            }

            CoreDeskInitDataVo responseObj = Utils.parseResponseToVo(response, CoreDeskInitDataVo.class, null);
            if (responseObj == null) {
                return;
            }

            CoreDeskInitDataVo.Session ss = responseObj.getData().getSession();
            if (ss != null) {
                Double version = ss.getMajorAndMinorVersionNumber();
                if (version != null) {
                    // The version is a major.minor number. For example, 7.0 enables archive
                    // support and, if the drive API is listed and the user is a manager, drive
                    // promotion. 7.2 disables archive support, and 6.2 disables drive promotion.
                    isSupportArchive = version <= 7.1;
                    isSupportDrivePromotion = version >= 7.0 && hasSynoDrive && isManager;
                }
                dsmVersion = ss.getVersion();
            }

        } catch (IOException ignore) {
        }
    }

    /**
     * Asks for one entry of each virtual folder type and reports whether either has a nonzero
     * total. Any exception, such as an unsupported API or a parse failure, counts as no mount
     * folders.
     */
    private boolean isHaveMountFolders() {
        try {
            String jsonString = listPathFolders("[__VIRTUAL__CIFS__]", 0, 1, "name", "asc");
            RemoteList list = parseResourceItems(jsonString);

            if (list.getTotal() > 0) {
                return true;
            }

            jsonString = listPathFolders("[__VIRTUAL__ISO__]", 0, 1, "name", "asc");
            list = parseResourceItems(jsonString);

            if (list.getTotal() > 0) {
                return true;
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    /**
     * Routes special path tokens to their own APIs and anything else to a plain folder listing.
     * The return value is raw JSON, meant for parseResourceItems. The favorites branch ignores the
     * sort arguments.
     */
    @Override
    public String listPathFolders(String path, int offset, int limit, String sort_by, String sort_direction) throws IOException {
        switch (path) {
            case "/":
                return listShareFolders(offset, limit, sort_by, sort_direction);
            case "[__VIRTUAL__CIFS__]":
                return listVirtualFolders("cifs", offset, limit, sort_by, sort_direction);
            case "[__VIRTUAL__ISO__]":
                return listVirtualFolders("iso", offset, limit, sort_by, sort_direction);
            case "[__FAVORITE__]":
                return listFavoriteFolders(offset, limit);
            default:
                return listContentFolders(path, offset, limit, sort_by, sort_direction);
        }
    }

    /**
     * Lists shared folders with permission and worm-share details. A response without a body
     * yields an empty string. body.string() reads the whole body and closes it.
     */
    private String listShareFolders(int offset, int limit, String sort_by, String sort_direction) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_LIST);
        List<ApiParameter> paras = Arrays.asList(
                new SingleApiParameter("onlywrite", false),
                new SingleApiParameter("offset", offset),
                new SingleApiParameter("limit", limit),
                new SingleApiParameter("sort_by", sort_by),
                new SingleApiParameter("sort_direction", sort_direction),
                new CompositeApiParameter("additional", new String[]{"perm", "worm_share"})
        );
        ResponseBody body = doWebApiQuery(SYNO_FILESTATION_LIST, "list_share", version, paras).body();
        return body != null ? body.string() : "";
    }

    /**
     * Lists favorites of every status with real path and time details. No sort fields are sent.
     */
    public String listFavoriteFolders(int offset, int limit) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_FAVOIRTE);
        List<ApiParameter> paras = Arrays.asList(
                new SingleApiParameter("offset", offset),
                new SingleApiParameter("limit", limit),
                new SingleApiParameter("status_filter", "all"),
                new CompositeApiParameter("additional", new String[]{"real_path", "time"})
        );
        ResponseBody body = doWebApiQuery(SYNO_FILESTATION_FAVOIRTE, "list", version, paras).body();
        return body != null ? body.string() : "";
    }

    /**
     * Lists virtual folders of the given type, such as "cifs" or "iso" as passed by
     * listPathFolders.
     */
    public String listVirtualFolders(String type, int offset, int limit, String sort_by, String sort_direction) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_VIRTUALFOLDER);
        List<ApiParameter> paras = Arrays.asList(
                new SingleApiParameter("type", type),
                new SingleApiParameter("offset", offset),
                new SingleApiParameter("limit", limit),
                new SingleApiParameter("sort_by", sort_by),
                new SingleApiParameter("sort_direction", sort_direction),
                new CompositeApiParameter("additional", new String[]{"real_path", "time"})
        );
        ResponseBody body = doWebApiQuery(SYNO_FILESTATION_VIRTUALFOLDER, "list", version, paras).body();
        return body != null ? body.string() : "";
    }

    /**
     * Lists one folder's contents with size, time, mount type and worm-share details. The
     * version-1 path is sent through the escaping parameter type.
     */
    private String listContentFolders(String folder_path, int offset, int limit, String sort_by, String sort_direction) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_LIST);
        ApiParameter folderParameter = version == 1 ?
                new SingleEscapeApiParameter("folder_path", folder_path) :
                new SingleApiParameter("folder_path", folder_path);
        List<ApiParameter> paras = Arrays.asList(
                folderParameter,
                new CompositeApiParameter("additional", new String[]{"size", "time", "mount_point_type", "worm_share"}),
                new SingleApiParameter("offset", offset),
                new SingleApiParameter("limit", limit),
                new SingleApiParameter("sort_by", sort_by),
                new SingleApiParameter("sort_direction", sort_direction),
                new SingleApiParameter("filetype", "all")
        );
        ResponseBody body = doWebApiQuery(SYNO_FILESTATION_LIST, "list", version, paras).body();
        return body != null ? body.string() : "";
    }

    /**
     * Hex-encodes the path's bytes in the platform default charset by reading them as a positive
     * big integer. For example, "/a" has bytes 2F 61 and gives "2f61". An empty string gives "0".
     */
    private String toHex(String arg) {
        return String.format("%x", new BigInteger(1, arg.getBytes()));
    }

    /**
     * Parses a listing reply with Gson. A reply whose success flag is false throws with the
     * server's error code. The returned count is the number of items actually parsed, while total
     * and offset come from the server.
     */
    @Override
    public RemoteList parseResourceItems(String fileStationJson) throws Exception {
        FileStationShareAdapterVo shareVo = new Gson().fromJson(fileStationJson, FileStationShareAdapterVo.class);

        if (!shareVo.getSuccess()) {
            throw new FileStationWebApiException(shareVo.getErrorVo().getCode());
        }

        FileStationShareAdapterVo.Shares shares = shareVo.getData();
        List<ResourceItem> items = shares.getShareList()
                .stream()
                .map(f -> ResourceItemFactory.getFromVo(f, isManager))
                .collect(Collectors.toList());

        return new RemoteList(shares.getTotal(), shares.getOffset(), items.size(), items);
    }

    /**
     * Builds an open-mode download URL that carries the hex path and session id. On download
     * version 2, both values are wrapped in URL-encoded double quotes (%22). For example, path
     * "/a" gives dlink "%222f61%22".
     */
    @Override
    public String getItemUrl(String remoteDsIndexPath) {
        int downloadVer = getApiMaxSupportedVersion(SYNO_FILESTATION_DOWNLOAD);
        String sid = getSessionIdFromCookie();
        String dlink = toHex(remoteDsIndexPath);

        String quotationMark = Uri.encode("\"");
        if (downloadVer == 2) {
            dlink = quotationMark + dlink + quotationMark;
            sid = quotationMark + sid + quotationMark;
        }

        // Only the last path segment is put in the URL path, URI-encoded. The full location
        // travels in dlink.
        final String filename = Uri.encode(Utilities.getLastName(remoteDsIndexPath));
        String url = getServerUrlPrefix();
        boolean enableOverHttp = PreferenceHelper.getOverHttpEnable();
        boolean showOpenOverHttp = showOpenOverHttp();
        // When the over-HTTP preference is on and showOpenOverHttp agrees, the scheme becomes http
        // and the port becomes the configured one, while host and path are kept. A URL that cannot
        // be parsed is left unchanged.
        if (enableOverHttp && showOpenOverHttp) {
            // must change port in url
            int overHttpPort = PreferenceHelper.getOverHttpPort();
            try {
                URL originURL = new URL(url);
                String originHost = originURL.getHost();
                String originFile = originURL.getFile();
                URL newURL = new URL("http", originHost, overHttpPort, originFile);
                url = newURL.toString();
            } catch (Exception e) {
                // keep the original url
            }
        }
        return String.format(Locale.US, "%s/fbdownload/%s?dlink=%s&_sid=%s&mode=open", url, filename, dlink, sid);
    }

    /**
     * Same hex dlink and quoting rule as getItemUrl, but the link has no session id and no mode
     * parameter.
     */
    public String getItemDownloadLink(String path) {
        int downloadVer = getApiMaxSupportedVersion(SYNO_FILESTATION_DOWNLOAD);
        String dlink = toHex(path);

        String quotationMark = Uri.encode("\"");
        if (downloadVer == 2) {
            dlink = quotationMark + dlink + quotationMark;
        }

        final String filename = Uri.encode(Utilities.getLastName(path));
        return String.format(Locale.US, "%s/fbdownload/%s?dlink=%s", getServerUrlPrefix(), filename, dlink);
    }

    /**
     * Same as getItemDownloadLink but with ".zip" added to the file name segment. For example, the
     * folder "/share/docs" gives ".../fbdownload/docs.zip?dlink=...".
     */
    public String getFolderDownloadLink(String path) {
        int downloadVer = getApiMaxSupportedVersion(SYNO_FILESTATION_DOWNLOAD);
        String dlink = toHex(path);

        String quotationMark = Uri.encode("\"");
        if (downloadVer == 2) {
            dlink = quotationMark + dlink + quotationMark;
        }

        final String filename = Uri.encode(Utilities.getLastName(path));
        return String.format(Locale.US, "%s/fbdownload/%s.zip?dlink=%s", getServerUrlPrefix(), filename, dlink);
    }

    /**
     * Builds a link that opens the folder in the web desktop's file app. The path gets a trailing
     * slash and is URI-encoded twice, while "=" is encoded once. For example, "/home" becomes
     * "/home/", then "%2Fhome%2F", then "%252Fhome%252F".
     */
    public String getFolderAccessLink(String path) {
        if (!path.endsWith("/")) path = path + "/";
        return String.format(Locale.US,
                "%s/webman/index.cgi?launchApp=SYNO.SDS.App.FileStation3.Instance&launchParam=openfile%s%s",
                getServerUrlPrefix(), // base url
                Uri.encode("="),
                Uri.encode(Uri.encode(path))
        );
    }

    @Override
    public String delete(String ds_path) throws IOException {
        return delete(ds_path, null);
    }

    /**
     * Starts a recursive background delete and returns its task id, or null if the reply parses to
     * nothing. A non-empty searchTaskId ties the delete to a running search.
     */
    public String delete(String ds_path, String searchTaskId) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_DELETE);
        List<ApiParameter> paras = new ArrayList<>();
        ApiParameter pathParameter = version == 1 ?
                new SingleEscapeApiParameter("path", ds_path) :
                new SingleApiParameter("path", ds_path);
        paras.add(pathParameter);
        paras.add(new SingleApiParameter("accurate_progress", true));
        paras.add(new SingleApiParameter("recursive", true));
        if (!TextUtils.isEmpty(searchTaskId)) {
            // if delete through the search, need appoint the taskId
            paras.add(new SingleApiParameter("search_taskid", searchTaskId));
        }

        Response response = doWebApiQuery(SYNO_FILESTATION_DELETE, "start", version, paras);
        TaskVo vo = Utils.parseResponseToVo(response, TaskVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData().getTaskId() : null;
    }

    @Override
    public String getUSBList() throws IOException {
        int version = 1;
        List<ApiParameter> paras = new ArrayList<>();
        paras.add(new CompositeApiParameter("additional", new String[]{"partitions"}));

        ResponseBody body = doWebApiQuery(SYNO_USB, "list", version, paras).body();
        return body != null ? body.string() : "";
    }

    @Override
    public void doEjectUSBList(String usb_id) throws IOException {
        int version = 1;
        List<ApiParameter> paras = new ArrayList<>();
        paras.add(new SingleApiParameter("dev_id", usb_id));

        doWebApiQuery(SYNO_USB, "eject", version, paras).close();
    }

    @Override
    public String copy(List<String> ds_path, String target_path, OverWriteMode mode) throws IOException {
        return copyMoveInternal(false, ds_path, target_path, mode, null);
    }

    public String copy(List<String> ds_path, String target_path, OverWriteMode mode, String searchTaskId) throws IOException {
        return copyMoveInternal(false, ds_path, target_path, mode, searchTaskId);
    }

    @Override
    public String move(List<String> ds_path, String target_path, OverWriteMode mode) throws IOException {
        return copyMoveInternal(true, ds_path, target_path, mode, null);
    }

    public String move(List<String> ds_path, String target_path, OverWriteMode mode, String searchTaskId) throws IOException {
        return copyMoveInternal(true, ds_path, target_path, mode, searchTaskId);
    }

    /**
     * Starts a copy or move task and returns its id. On version 1, both the path list and the
     * destination are escaped. The destination loses its trailing slash in either case.
     */
    private String copyMoveInternal(boolean isMove, List<String> ds_path, String target_path, OverWriteMode mode, String searchTaskId) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_COPYMOVE);
        List<ApiParameter> paras = new ArrayList<>();
        if (version == 1) {
            paras.add(new CompositeEscapeApiParameter("path", ds_path));
            paras.add(new SingleEscapeApiParameter("dest_folder_path", FileUtil.getPathWithoutSlashSuffix(target_path)));
        } else {
            paras.add(new CompositeApiParameter("path", ds_path));
            paras.add(new SingleApiParameter("dest_folder_path", FileUtil.getPathWithoutSlashSuffix(target_path)));
        }

        paras.add(new SingleApiParameter("remove_src", isMove));
        paras.add(new SingleApiParameter("accurate_progress", true));

        // A null overwrite value from the mode leaves the field out, so the server's default
        // applies. true or false is sent as is.
        Boolean overwrite = mode.isNeedOverwrite();
        if (overwrite != null) {
            paras.add(new SingleApiParameter("overwrite", overwrite));
        }
        if (!TextUtils.isEmpty(searchTaskId)) {
            paras.add(new SingleApiParameter("search_taskid", searchTaskId));
        }

        Response response = doWebApiQuery(SYNO_FILESTATION_COPYMOVE, "start", version, paras);
        // For the general move and copy error codes, the first detailed entry in the error list is
        // reported instead, so the caller sees the specific cause. Any other code, or an empty
        // list, is reported as is.
        TaskVo vo = Utils.parseResponseToVo(response, TaskVo.class, r -> {
            if (r.getCode() == WebApiErrorCode.WEBFMERR_MOVE_ERR.getStatusCode()
                    || r.getCode() == WebApiErrorCode.WEBFMERR_COPY_ERR.getStatusCode()) {
                List<BaseVo.Error> errors = r.getErrorList();
                if (errors != null && errors.size() > 0) {
                    // move or copy
                    return new FileStationWebApiException(errors.get(0).getCode());
                }
            }
            return new FileStationWebApiException(r.getCode());
        });

        return vo != null ? vo.getData().getTaskId() : null;
    }

    @Override
    public void rename(String ds_path, String new_name) throws IOException {
        rename(ds_path, new_name, null);
    }

    /**
     * Renames in place. Errors prefer the first detailed error code whenever the reply carries an
     * error list, whatever the top-level code.
     */
    public void rename(String ds_path, String new_name, String searchTaskId) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_RENAME);
        List<ApiParameter> paras = new ArrayList<>();
        if (version == 1) {
            paras.add(new SingleEscapeApiParameter("path", ds_path));
            paras.add(new SingleEscapeApiParameter("name", new_name));
        } else {
            paras.add(new SingleApiParameter("path", ds_path));
            paras.add(new SingleApiParameter("name", new_name));
        }
        if (!TextUtils.isEmpty(searchTaskId)) {
            paras.add(new SingleApiParameter("search_taskid", searchTaskId));
        }

        Response response = doWebApiQuery(SYNO_FILESTATION_RENAME, "rename", version, paras);
        Utils.parseResponseToVo(response, BaseVo.class, r -> {
            List<BaseVo.Error> errors = r.getErrorList();
            if (errors != null && errors.size() > 0) {
                return new FileStationWebApiException(errors.get(0).getCode());
            } else {
                return new FileStationWebApiException(r.getCode());
            }
        });
    }

    @Override
    public void makeDir(String ds_path, String new_dir) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_CREATEFOLDER);
        List<ApiParameter> paras = new ArrayList<>();
        if (version == 1) {
            paras.add(new SingleEscapeApiParameter("folder_path", ds_path));
            paras.add(new SingleEscapeApiParameter("name", new_dir));
        } else {
            paras.add(new SingleApiParameter("folder_path", ds_path));
            paras.add(new SingleApiParameter("name", new_dir));
        }
        paras.add(new SingleApiParameter("force_parent", false));

        Response response = doWebApiQuery(SYNO_FILESTATION_CREATEFOLDER, "create", version, paras);
        Utils.parseResponseToVo(response, BaseVo.class, r -> {
            if (r.getCode() == WebApiErrorCode.WEBFMERR_MKDIR_ERR.getStatusCode()) {
                List<BaseVo.Error> errors = r.getErrorList();
                if (errors != null && errors.size() > 0) {
                    return new FileStationWebApiException(errors.get(0).getCode());
                }
            }

            return new FileStationWebApiException(r.getCode());
        });
    }

    @Override
    public void deleteTransferTask(String remotePath, String localPathWithName) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_DOWNLOAD);

        File file = new File(localPathWithName);
        String localDir = file.getParent();
        String localFileName = file.getName();

        // Path escaping follows the negotiated download version, while the query string and API
        // path are always for version 1.
        String encodedPath = version == 1 ? Uri.encode(Utils.escapePath(remotePath)) : Uri.encode(remotePath);
        String downloadURL = String.format(Locale.US, "%s%s?path=%s&api=%s&method=download&mode=download&version=1",
                getWebApiUrlPrefix(), getPhpPath(SYNO_FILESTATION_DOWNLOAD, 1), encodedPath, SYNO_FILESTATION_DOWNLOAD);

        DownloadServiceIntentUtils.deleteTask(context, downloadURL, localDir, localFileName);
    }

    @Override
    protected void downloadByServiceInternal(String remotePath, String localPathWithName, long totalBytes, TransferCanceler canceler) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_DOWNLOAD);

        File file = new File(localPathWithName);
        String localDir = file.getParent();
        String localFileName = file.getName();
        String encodedPath = version == 1 ? Uri.encode(Utils.escapePath(remotePath)) : Uri.encode(remotePath);
        String downloadURL = String.format(Locale.US, "%s%s?path=%s&api=%s&method=download&mode=download&version=1",
                getWebApiUrlPrefix(), getPhpPath(SYNO_FILESTATION_DOWNLOAD, 1), encodedPath, SYNO_FILESTATION_DOWNLOAD);

        File tempFile = new File(file.getAbsoluteFile() + ".sydownload");

        // if a partial download already exists, resume the download
        if (tempFile.exists() && tempFile.length() > 0) {
            DownloadServiceIntentUtils.resumeTask(context, downloadURL, localDir, localFileName);
        } else {
            DownloadServiceIntentUtils.addTask(context, localFileName, downloadURL, localDir, getUserInputAddress(), getQCID());
        }
    }

    @Override
    public final void downloadByQuery(String remotePath, String localPathWithName, TransferCanceler canceler) throws IOException {
        List<ApiParameter> paras = Arrays.asList(
                new SingleApiParameter("path", remotePath),
                new SingleApiParameter("mode", "download")
        );
        Utils.queryDownloadWriteToFile(localPathWithName, () -> {
            Response response = null;
            try {
                response = doWebApiQuery(SYNO_FILESTATION_DOWNLOAD, "download", 1, paras);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }, canceler);
    }

    /**
     * @return true if the server's upload API is version 3 or later, otherwise false.
     */
    public boolean isSupportUploadRename() {
        Api api = mKnownAPIs.get(SYNO_FILESTATION_UPLOAD);
        return api != null && api.getMaxVersion() >= 3;
    }

    @Override
    public void upload(String localFilePath, String remotePath, String remoteNameWithoutEscape, long byteSize, TransferCanceler canceler) throws IOException {
        // Overwrite is the default mode when the caller does not give one.
        upload(localFilePath, remotePath, remoteNameWithoutEscape, byteSize, canceler, OverWriteMode.OVERWRITE);
    }

    @Override
    public void upload(String localFilePath, String remotePath, String remoteNameWithoutEscape, long byteSize,
                       TransferCanceler canceler, OverWriteMode overWriteMode) throws IOException {
        // Progress goes to whatever listener BackgroundTaskService holds at each callback, keyed
        // by the local file path. A listener set after the upload starts still receives updates.
        upload(localFilePath, remotePath, remoteNameWithoutEscape, byteSize, canceler,
                (l, m) -> {
                    ProgressChangeListener listener = BackgroundTaskService.getInstance().getProgressChangeListener();
                    if (listener != null) {
                        listener.onProgressUpdate(l, localFilePath);
                    }
                },
                overWriteMode);
    }

    private boolean supportUploadThumbnail() {
        // Presence in the server's table alone decides this; no version is checked.
        return mKnownAPIs.get(SYNO_FILESTATION_PHOTO_UPLOAD) != null;
    }

    public boolean supportHEICConvert() {
        Api api = mKnownAPIs.get(SYNO_FILESTATION_THUMB);
        return api != null && api.getMaxVersion() >= 3;
    }

    private boolean usePhotoUpload(String remoteName) {
        // Photo upload is used only for file names that Utils.isPicture accepts, and only on
        // servers listing the photo upload API.
        return supportUploadThumbnail() && Utils.isPicture(remoteName);
    }

    /**
     * Uploads one backup item as a multipart form, including thumbnails when the photo upload API
     * exists. The call is registered both with the canceler and as the current backup call, so
     * either can abort it. HTTP status is checked before the API status.
     */
    public void uploadForPB(BackupItem item, String remotePath, TransferCanceler canceler, OverWriteMode overWriteMode) throws IOException {
        Response response;

        boolean supportThumbnail = supportUploadThumbnail();
        String api = supportThumbnail ? SYNO_FILESTATION_PHOTO_UPLOAD : SYNO_FILESTATION_UPLOAD;

        SyMultipartBuilder httpBuilder = new SyMultipartBuilder();
        int api_version = getApiMaxSupportedVersion(api);
        // Writes the api, method, version, destination, create_parents and size fields before the
        // file part is added.
        uploadInternal(api, api_version, httpBuilder, remotePath, item.getFileSize());

        long timestamp = item.getModifiedTime();
        httpBuilder.addFormDataPart("mtime", String.valueOf(timestamp));

        // An empty result means no overwrite field is sent at all.
        String overWriteMessage = getUploadOverwriteState(overWriteMode);
        if (!overWriteMessage.isEmpty()) {
            httpBuilder.addFormDataPart("overwrite", overWriteMessage);
        }

        SyRequestBody fileBody = item.getBackupBody().getFileBody();
        httpBuilder.addFormDataPart("file", Utils.validateFileName(item.getFullName()), fileBody);

        Map<String, File> thumbnailFilesMap = new HashMap<>();
        if (supportThumbnail) {
            // Thumbnail files are generated locally, attached as extra parts, and deleted once
            // execute returns.
            thumbnailFilesMap = item.generateThumbnail();
            ThumbnailUtil.appendThumbnailBody(httpBuilder, thumbnailFilesMap);
        }

        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder.url(getConnectURL(api, api_version)).post(httpBuilder.build()).build();
        Call call = getHttpClient().newCall(request);
        canceler.setCancelListener(() -> call.cancel());
        setCurrentPBHttpPost(call);
        response = call.execute();

        ThumbnailUtil.clearThumbnailFiles(thumbnailFilesMap);

        successful(response);

        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    /**
     * Uploads a local file, content URI or file URI as a multipart form, choosing photo upload for
     * pictures when available. After both the HTTP and API checks pass, the background service is
     * told the upload finished with status 200.
     */
    public void upload(String localFilePath, String remotePath, String remoteNameWithoutEscape, long byteSize, TransferCanceler canceler,
                       SyRequestBody.ProgressListener progressListener, OverWriteMode overWriteMode) throws IOException {
        Response response;

        SyMultipartBuilder httpBuilder = new SyMultipartBuilder();

        boolean usePhotoUpload = usePhotoUpload(remoteNameWithoutEscape);
        String api = usePhotoUpload ? SYNO_FILESTATION_PHOTO_UPLOAD : SYNO_FILESTATION_UPLOAD;
        int api_version = getApiMaxSupportedVersion(api);
        uploadInternal(api, api_version, httpBuilder, remotePath, byteSize);

        String filename = Utils.validateFileName(remoteNameWithoutEscape);

        // Defaults to the current time in milliseconds. It is replaced by the file's modification
        // time when that can be found. File.lastModified returns 0 for a missing file, so a wrong
        // path sends 0 rather than the current time.
        long timestamp = System.currentTimeMillis();
        try {
            if (localFilePath.startsWith("content://")) {
                Uri contentUri = Uri.parse(localFilePath);
                String fileRealPath = getRealPathFromContentUri(context, contentUri);
                File file = new File(fileRealPath);
                timestamp = file.lastModified();
            } else if (localFilePath.startsWith("file:///")) {
                Uri contentUri = Uri.parse(localFilePath);
                String fileRealPath = contentUri.getPath();
                File file = new File(fileRealPath);
                timestamp = file.lastModified();
            } else {
                File file = new File(localFilePath);
                timestamp = file.lastModified();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpBuilder.addFormDataPart("mtime", String.valueOf(timestamp));

        String overWriteMessage = getUploadOverwriteState(overWriteMode);
        if (!overWriteMessage.isEmpty()) {
            httpBuilder.addFormDataPart("overwrite", overWriteMessage);
        }

        // The same factory opens the source twice: once for the streamed request body and once for
        // thumbnail generation below.
        InputStreamFactory isf = new InputStreamFactory(context, localFilePath);
        SyRequestBody fileBody = SyRequestBody.createSyRequestBody(MediaType.parse("application/octet-stream"),
                isf, byteSize, progressListener);
        httpBuilder.addFormDataPart("file", filename, fileBody);

        Map<String, File> thumbnailFilesMap = new HashMap<>();
        // Checked again on the validated file name, which is the name the thumbnails are built
        // from.
        if (usePhotoUpload(filename)) {
            thumbnailFilesMap.putAll(ThumbnailUtil.createThumbnailMap(context, filename, null, isf.createInputStream()));
            ThumbnailUtil.appendThumbnailBody(httpBuilder, thumbnailFilesMap);
        }

        Request.Builder builder = new Request.Builder();
        Request request = builder.url(getConnectURL(api, api_version)).post(httpBuilder.build()).build();
        Call call = getHttpClient().newCall(request);
        canceler.setCancelListener(() -> call.cancel());
        response = call.execute();

        ThumbnailUtil.clearThumbnailFiles(thumbnailFilesMap);

        successful(response);

        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));

        BackgroundTaskService taskService = BackgroundTaskService.getInstance();
        if (taskService != null) {
            taskService.getProgressChangeListener().onProgressFinish(HttpURLConnection.HTTP_OK, localFilePath);
        }
    }

    /**
     * Writes the routing fields and, when remotePath is not null, the destination fields. A null
     * remotePath stops after api, method and version. Version 1 sends an escaped
     * "dest_folder_path", later versions send "path". For example, "/home/docs/" is sent as
     * "/home/docs".
     */
    private void uploadInternal(String api, int version, SyMultipartBuilder multipartBuilder,
                                String remotePath, long byteSize) {
        multipartBuilder.type(SyMultipartBuilder.FORM);
        multipartBuilder.addFormDataPart(API, api);
        multipartBuilder.addFormDataPart(METHOD, "upload");
        multipartBuilder.addFormDataPart(VERSION, String.valueOf(version));

        if (remotePath == null) {
            return;
        }

        remotePath = FileUtil.getPathWithoutSlashSuffix(remotePath);
        String remotePathAlias = "";
        boolean createParents = false;
        if (version == 1) {
            remotePathAlias = "dest_folder_path";
            remotePath = Utils.escapePath(remotePath);
            multipartBuilder.addFormDataPart(remotePathAlias, remotePath);
        } else {
            remotePathAlias = "path";
            multipartBuilder.addFormDataPart(remotePathAlias, remotePath);
        }

        // create_parents is always false here, so this code never asks the server to make missing
        // folders.
        multipartBuilder.addFormDataPart("create_parents", String.valueOf(createParents));
        multipartBuilder.addFormDataPart("size", String.valueOf(byteSize));
    }

    /**
     * Picks the overwrite field value. Servers below upload version 3 get the mode's overwrite
     * message. On version 3 and above, NONE gives an empty string, which omits the field, and any
     * other mode gives its parameter name. doPhotoBackup passes RENAME in the version 3 case.
     */
    private String getUploadOverwriteState(OverWriteMode overwriteState) {
        if (!isSupportUploadRename()) {
            return overwriteState.getOverwriteMsg();
        } else if (overwriteState == OverWriteMode.NONE) { // rename flag
            return "";
        } else {
            return overwriteState.getParamName();
        }
    }

    /**
     * Reads the DATA column of the first row for the URI, and the cursor is closed by
     * try-with-resources. A null cursor or an empty result throws, which the upload's catch turns
     * into keeping the current time.
     */
    public static String getRealPathFromContentUri(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null)) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
    }

    @Override
    public ArrayList<TransferItem> enumRemoteTask() throws IOException {
        final int API_VERSION = getApiMaxSupportedVersion(SYNO_FILESTATION_BACKGROUNDTASK);
        List<ApiParameter> paras = Arrays.asList(
                new SingleApiParameter("offset", 0),
                new SingleApiParameter("limit", 1000),
                new SingleApiParameter("sort_by", "crtime"),
                new SingleApiParameter("sort_direction", "desc")
        );

        Response response = doWebApiQuery(SYNO_FILESTATION_BACKGROUNDTASK, "list", API_VERSION, paras);
        TaskListVo listVo = Utils.parseResponseToVo(response, TaskListVo.class, r -> new FileStationWebApiException(r.getCode()));
        if (listVo == null) {
            return new ArrayList<>();
        }

        return listVo.getData().getTasks()
                .stream()
                .map(f -> TransferItemFactory.getFromVo(context, f))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public void cancelRemoteTask(TransferItem transferItem) throws IOException {
        String api;
        switch (transferItem.getActionType()) {
            case DELETE: api = SYNO_FILESTATION_DELETE; break;
            case RENAME: api = SYNO_FILESTATION_RENAME; break;
            case COPY:
            case MOVE: api = SYNO_FILESTATION_COPYMOVE; break;
            case COMPRESS: api = SYNO_FILESTATION_COMPRESS; break;
            case EXTRACT: api = SYNO_FILESTATION_EXTRACT; break;
            default: throw new IOException("Unsupported operation");
        }
        Response response = doWebApiQuery(api,
                "stop",
                getApiMaxSupportedVersion(api),
                Collections.singletonList(new SingleApiParameter("taskid", transferItem.getId())));
        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    @Override
    public void clearRemoteTask(boolean needClearStoppedTasks) throws IOException {
        if (needClearStoppedTasks) {
            clearAndStopAllTasks();
        } else {
            clearAllFinishTasks();
        }
    }

    /**
     * Stops each listed task one after another. The first failure propagates and leaves the rest
     * running. Without a running background service, nothing is done.
     */
    private void clearAndStopAllTasks() throws IOException {
        BackgroundTaskService taskService = BackgroundTaskService.getInstance();
        if (taskService == null) {
            return;
        }
        for (TransferItem task : taskService.getRemoteTaskListFromDSIfNeed()) {
            cancelRemoteTask(task);
        }
    }

    private void clearAllFinishTasks() throws IOException {
        Response response = doWebApiQuery(SYNO_FILESTATION_BACKGROUNDTASK,
                "clear_finished",
                getApiMaxSupportedVersion(SYNO_FILESTATION_BACKGROUNDTASK),
                Collections.emptyList());
        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    @Override
    public ResourceItem getItemInfo(String path) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_LIST);
        ApiParameter pathParameter = version == 1 ? new SingleEscapeApiParameter("path", path) : new SingleApiParameter("path", path);
        List<ApiParameter> paras = Arrays.asList(
                pathParameter,
                new CompositeApiParameter("additional", new String[]{"owner", "time"})
        );
        Response response = doWebApiQuery(SYNO_FILESTATION_LIST, "getinfo", version, paras);
        FileStationShareAdapterVo vo = Utils.parseResponseToVo(response, FileStationShareAdapterVo.class, r -> new FileStationWebApiException(r.getCode()));
        if (vo == null) {
            return null;
        }

        List<ResourceItem> resourceItemList = new ArrayList<>();
        FileStationShareAdapterVo.Shares fileList = vo.getData();
        for (Share f : fileList.getShareList()) {
            int errorCode = f.getCode();
            if (errorCode != 0) {
                throw new FileStationWebApiException(errorCode);
            }
            resourceItemList.add(ResourceItemFactory.getFromVo(f, isManager));
        }

        return resourceItemList.get(0);
    }

    /**
     * Starts a server-side MD5 task. Poll it with getMd5Status using the returned task id.
     */
    public String startMd5Task(String path) throws IOException {
        final int API_VERSION = getApiMaxSupportedVersion(SYNO_FILESTATION_MD5);
        ApiParameter filePathParameter = API_VERSION == 1 ? new SingleEscapeApiParameter("file_path", path) : new SingleApiParameter("file_path", path);
        List<ApiParameter> paras = Collections.singletonList(filePathParameter);
        Response response = doWebApiQuery(SYNO_FILESTATION_MD5, "start", API_VERSION, paras);
        TaskVo vo = Utils.parseResponseToVo(response, TaskVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData().getTaskId() : null;
    }

    /**
     * Returns the task's current MD5 status data, or null if the reply parses to nothing.
     */
    public MD5StatusVo.MD5Status getMd5Status(String taskId) throws IOException {
        final int API_VERSION = getApiMaxSupportedVersion(SYNO_FILESTATION_MD5);
        List<ApiParameter> paras = Collections.singletonList(new SingleApiParameter("taskid", taskId));
        Response response = doWebApiQuery(SYNO_FILESTATION_MD5, "status", API_VERSION, paras);
        MD5StatusVo vo = Utils.parseResponseToVo(response, MD5StatusVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData() : null;
    }

    /**
     * Reads worm data for a path. It returns null when the server lacks the API, when the API
     * reports an error, or after logging an IOException. Because this API is not in the extended
     * map, it is always called at version 1.
     */
    public FileStationWormVo.FileWorm getFileWorm(String path) {
        final String TAG_WORM = "SYNO.FileStation.Worm";
        final String METHOD_GET = "get";

        // Worm API not available on this server.
        if (!mKnownAPIs.containsKey(TAG_WORM)) {
            return null;
        }

        FileStationWormVo.FileWorm worm = null;
        final int API_VERSION = getApiMaxSupportedVersion(TAG_WORM);

        try {
            // The path parameter is built by the VO's own helper rather than chosen by version as
            // elsewhere.
            List<ApiParameter> paras = Collections.singletonList(FileStationWormVo.FileWorm.getPathSingleApiPara(path));
            Response response = doWebApiQuery(TAG_WORM, METHOD_GET, API_VERSION, paras);
            FileStationWormVo vo = Utils.parseResponseToVo(response, FileStationWormVo.class, r -> new FileStationWebApiException(r.getCode()));
            return vo != null ? vo.getData() : worm;
        } catch (FileStationWebApiException e) {
            return null;
        } catch (IOException e2) {
            Log.e(TAG, "IOException: " + e2.getMessage());
        }

        return null;
    }

    /**
     * Starts a server-side folder-size task. Poll it with getDirSizeStatus using the returned task
     * id.
     */
    public String startDirSizeTask(String path) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_DIRSIZE);
        ApiParameter pathParameter = version == 1 ? new SingleEscapeApiParameter("path", path) : new SingleApiParameter("path", path);
        List<ApiParameter> paras = Collections.singletonList(pathParameter);
        Response response = doWebApiQuery(SYNO_FILESTATION_DIRSIZE, "start", version, paras);
        TaskVo vo = Utils.parseResponseToVo(response, TaskVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData().getTaskId() : null;
    }

    public DirSizeStatusVo.DirSize getDirSizeStatus(String taskId) throws IOException {
        int version = getApiMaxSupportedVersion(SYNO_FILESTATION_DIRSIZE);
        List<ApiParameter> paras = Collections.singletonList(new SingleApiParameter("taskid", taskId));
        Response response = doWebApiQuery(SYNO_FILESTATION_DIRSIZE, "status", version, paras);
        DirSizeStatusVo vo = Utils.parseResponseToVo(response, DirSizeStatusVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData() : null;
    }

    /**
     * The caller chooses the version. It asks for up to 1000 links with force_clean set and
     * converts each to a ShareLinkItem. A null parse result gives null, not an empty list.
     */
    public List<ShareLinkItem> listShareLinks(int api_version) throws IOException {
        List<ApiParameter> paras = Arrays.asList(
                new SingleApiParameter("offset", 0),
                new SingleApiParameter("limit", 1000),
                new SingleApiParameter("force_clean", true)
        );
        Response response = doWebApiQuery(SYNO_FILESTATION_SHARING, "list", api_version, paras);
        ShareLinksVo vo = Utils.parseResponseToVo(response, ShareLinksVo.class, r -> new FileStationWebApiException(r.getCode()));

        if (vo == null) {
            return null;
        }

        return vo.getData().getLinks().stream()
                .map(ShareLinkItem::shareLinkFactory)
                .collect(Collectors.toList());
    }

    public void clearInvalidShareLinks() throws IOException {
        // Asks the server to remove invalid links. The reply is parsed only to surface API errors.
        int api_version = getApiMaxSupportedVersion(SYNO_FILESTATION_SHARING);
        Response response = doWebApiQuery(SYNO_FILESTATION_SHARING, "clear_invalid", api_version, Collections.emptyList());
        Utils.parseResponseToVo(response, ShareLinksVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    /**
     * Creates links at the negotiated sharing version, escaping the path list on version 1. A null
     * password is left out, while both date fields are always added, even when null or empty.
     */
    public List<ShareLink> createShareLink(List<String> paths, String password, String dateAvailable, String dateExpired) throws IOException {
        final int api_version = getApiMaxSupportedVersion(SYNO_FILESTATION_SHARING);
        List<ApiParameter> paras = new ArrayList<>();

        ApiParameter pathParameter;
        if (api_version == 1) {
            pathParameter = new CompositeEscapeApiParameter("path", paths);
        } else {
            pathParameter = new CompositeApiParameter("path", paths);
        }
        paras.add(pathParameter);
        if (password != null) {
            paras.add(new SingleApiParameter("password", password));
        }
        paras.add(new SingleApiParameter("date_available", dateAvailable));
        paras.add(new SingleApiParameter("date_expired", dateExpired));

        Response response = doWebApiQuery(SYNO_FILESTATION_SHARING, "create", api_version, paras);
        ShareLinksVo vo = Utils.parseResponseToVo(response, ShareLinksVo.class, r -> new FileStationWebApiException(r.getCode()));

        return vo != null ? vo.getData().getLinks() : null;
    }

    /**
     * Always uses version 3, whatever was negotiated. getPhpPath rejects it with IOException on
     * servers whose sharing maximum is below 3. Empty dates are left out.
     */
    public List<ShareLink> createShareLinkV3(List<String> paths, String password, String dateAvailable, String dateExpired) throws IOException {
        final int api_version = 3;
        List<ApiParameter> paras = new ArrayList<>();

        ApiParameter pathParameter = new CompositeApiParameter("path", paths);
        paras.add(pathParameter);
        if (password != null) {
            paras.add(new SingleApiParameter("password", password));
        }
        if (!TextUtils.isEmpty(dateAvailable)) {
            paras.add(new SingleApiParameter("date_available", dateAvailable));
        }
        if (!TextUtils.isEmpty(dateExpired)) {
            paras.add(new SingleApiParameter("date_expired", dateExpired));
        }

        Response response = doWebApiQuery(SYNO_FILESTATION_SHARING, "create", api_version, paras);
        ShareLinksVo vo = Utils.parseResponseToVo(response, ShareLinksVo.class, r -> new FileStationWebApiException(r.getCode()));

        return vo != null ? vo.getData().getLinks() : null;
    }

    public void editShareLink(String id, String password, String date_available, String date_expired) throws IOException {
        // Always uses version 1. A null password is left out, while both dates are always sent.
        final int api_version = 1;
        List<ApiParameter> paras = new ArrayList<>();

        paras.add(new SingleApiParameter("id", id));
        if (password != null) {
            paras.add(new SingleApiParameter("password", password));
        }

        paras.add(new SingleApiParameter("date_available", date_available));
        paras.add(new SingleApiParameter("date_expired", date_expired));

        Response response = doWebApiQuery(SYNO_FILESTATION_SHARING, "edit", api_version, paras);
        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    /**
     * Version 3 edit. A null password leaves protection as it was. An empty password adds
     * protect_type "none" followed by the empty password. Empty dates are left out.
     */
    public void editShareLinkV3(String id, String password, String date_available, String date_expired) throws IOException {
        final int api_version = 3;
        List<ApiParameter> paras = new ArrayList<>();

        paras.add(new SingleApiParameter("id", id));
        if (password != null) {
            if (TextUtils.isEmpty(password)) {
                paras.add(new SingleApiParameter("protect_type", "none"));
            }
            paras.add(new SingleApiParameter("password", password));
        }

        if (!TextUtils.isEmpty(date_available)) {
            paras.add(new SingleApiParameter("date_available", date_available));
        }
        if (!TextUtils.isEmpty(date_expired)) {
            paras.add(new SingleApiParameter("date_expired", date_expired));
        }

        Response response = doWebApiQuery(SYNO_FILESTATION_SHARING, "edit", api_version, paras);
        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    /**
     * Deletes all given link ids in one request, escaping the id list on version 1.
     */
    public void deleteShareLinks(List<String> ids) throws IOException {
        int api_version = getApiMaxSupportedVersion(SYNO_FILESTATION_SHARING);
        ApiParameter idParameter;
        if (api_version == 1) {
            idParameter = new CompositeEscapeApiParameter("id", ids);
        } else {
            idParameter = new CompositeApiParameter("id", ids);
        }

        Response response = doWebApiQuery(SYNO_FILESTATION_SHARING,
                "delete",
                api_version,
                Collections.singletonList(idParameter));

        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    /**
     * Returns one link's details, or null if the reply parses to nothing.
     */
    public ShareLink getShareLink(String id) throws IOException {
        int api_version = getApiMaxSupportedVersion(SYNO_FILESTATION_SHARING);
        Response response = doWebApiQuery(SYNO_FILESTATION_SHARING,
                "getinfo",
                api_version,
                Collections.singletonList(new SingleApiParameter("id", id)));

        ShareLinkVo vo = Utils.parseResponseToVo(response, ShareLinkVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData() : null;
    }

    /**
     * Starts a compress task with the given level, mode, format and optional password. Version 1
     * escapes both the source paths and the destination file path.
     */
    public String startCompressTask(List<String> paths, String destFilePath, String level, String mode, String format, String password) throws IOException {
        final int API_VERSION = getApiMaxSupportedVersion(SYNO_FILESTATION_COMPRESS);
        List<ApiParameter> paras = new ArrayList<>();
        ApiParameter pathParameter;
        ApiParameter destFilePathParameter;
        if (API_VERSION == 1) {
            pathParameter = new CompositeEscapeApiParameter("path", paths);
            destFilePathParameter = new SingleEscapeApiParameter("dest_file_path", destFilePath);
        } else {
            pathParameter = new CompositeApiParameter("path", paths);
            destFilePathParameter = new SingleApiParameter("dest_file_path", destFilePath);
        }
        paras.add(pathParameter);
        paras.add(destFilePathParameter);
        paras.add(new SingleApiParameter("level", level));
        paras.add(new SingleApiParameter("mode", mode));
        paras.add(new SingleApiParameter("format", format));
        if (password != null) {
            paras.add(new SingleApiParameter("password", password));
        }

        Response response = doWebApiQuery(SYNO_FILESTATION_COMPRESS, "start", API_VERSION, paras);
        TaskVo vo = Utils.parseResponseToVo(response, TaskVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData().getTaskId() : null;
    }

    /**
     * Starts an extract task that keeps the archive's folder layout and creates a subfolder. One
     * trailing slash is removed from the destination, for example "/home/out/" becomes
     * "/home/out".
     */
    public String startExtractTask(String filePath, String destFolderPath, boolean overwrite, String codepage, String password) throws IOException {
        final int extractApiVersion = getApiMaxSupportedVersion(SYNO_FILESTATION_EXTRACT);
        List<ApiParameter> paras = new ArrayList<>();
        boolean keepDir = true;
        boolean createSubFolder = true;
        if (destFolderPath.endsWith("/")) {
            destFolderPath = destFolderPath.substring(0, destFolderPath.length() - 1);
        }

        ApiParameter filePathParameter;
        ApiParameter destFolderPathParameter;
        if (extractApiVersion == 1) {
            filePathParameter = new SingleEscapeApiParameter("file_path", filePath);
            destFolderPathParameter = new SingleEscapeApiParameter("dest_folder_path", destFolderPath);
        } else {
            filePathParameter = new SingleApiParameter("file_path", filePath);
            destFolderPathParameter = new SingleApiParameter("dest_folder_path", destFolderPath);
        }

        paras.add(filePathParameter);
        paras.add(destFolderPathParameter);
        paras.add(new SingleApiParameter("overwrite", overwrite));
        paras.add(new SingleApiParameter("keep_dir", keepDir));
        paras.add(new SingleApiParameter("create_subfolder", createSubFolder));
        paras.add(new SingleApiParameter("codepage", codepage));

        if (password != null) {
            paras.add(new SingleApiParameter("password", password));
        }

        Response response = doWebApiQuery(SYNO_FILESTATION_EXTRACT, "start", extractApiVersion, paras);
        TaskVo vo = Utils.parseResponseToVo(response, TaskVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData().getTaskId() : null;
    }

    /**
     * Returns the extract task's current status, or null if the reply parses to nothing.
     */
    public TaskListVo.Task queryExtractTaskStatus(String taskId) throws IOException {
        final int extractApiVersion = getApiMaxSupportedVersion(SYNO_FILESTATION_EXTRACT);
        List<ApiParameter> paras = Collections.singletonList(new SingleApiParameter("taskid", taskId));

        Response response = doWebApiQuery(SYNO_FILESTATION_EXTRACT, "status", extractApiVersion, paras);
        TaskStatusVo vo = Utils.parseResponseToVo(response, TaskStatusVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData() : null;
    }

    @Override
    public String getThumbUrl(String remoteDsIndexPath, Thumbnail thumbnail) {
        String convertHeic = "false";
        if (isHEIC(remoteDsIndexPath)) {
            if (!supportHEICConvert()) {
                if (thumbnail == Thumbnail.THUMB_LARGE) {
                    return getItemUrl(remoteDsIndexPath);
                } else {
                    return "";
                }
            }

            convertHeic = "true";
            // Java evaluates && before ||, so this reads as (connected and the HEIC-connected
            // preference) or (on Wi-Fi and the HEIC Wi-Fi-only preference).
            boolean disableThumbnail = NetworkUtil.isNetworkConnected(context) && PreferenceHelper.isHEICConnected()
                    || NetworkUtil.isWifiConnected(context) && PreferenceHelper.isHEICWifiOnly();
            // skip small thumbnail
            if (!disableThumbnail && thumbnail != Thumbnail.THUMB_LARGE) {
                return "";
            }
        }

        try {
            int thumb_ver = getApiMaxSupportedVersion(SYNO_FILESTATION_THUMB);
            String php = getPhpPath(SYNO_FILESTATION_THUMB, thumb_ver);

            String sid = getSessionIdFromCookie();
            String path;

            // Version 1 sends the escaped path and a bare session id. Later versions quote the
            // session id with %22 and send the plain encoded path.
            if (thumb_ver == 1) {
                path = Uri.encode(Utils.escapePath(remoteDsIndexPath));
            } else {
                String quotationMark = Uri.encode("\"");
                sid = quotationMark + sid + quotationMark;
                path = Uri.encode(remoteDsIndexPath);
            }

            return String.format(Locale.US, "%s%s?path=%s&size=%s&api=%s&method=get&version=%d&_sid=%s&animate=true&get_heic_without_convert=%s",
                    getWebApiUrlPrefix(),
                    php,
                    path,
                    thumbnail.getType(),
                    SYNO_FILESTATION_THUMB,
                    thumb_ver,
                    sid,
                    convertHeic
            );
        } catch (IOException e) {
            // getPhpPath fails only when the thumbnail API or version is unknown. Callers then get
            // "" as if no thumbnail existed.
            e.printStackTrace();
            return "";
        }
    }

    public void cleanBrokenFavorite() throws IOException {
        // Removes favorites whose targets no longer exist. The reply is parsed only to surface API
        // errors.
        int api_version = getApiMaxSupportedVersion(SYNO_FILESTATION_FAVOIRTE);
        Response response = doWebApiQuery(SYNO_FILESTATION_FAVOIRTE, "clear_broken", api_version, Collections.emptyList());
        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    /**
     * Adds a favorite. On failure the exception carries the top-level code together with the first
     * detailed error's name, or "" when there is no error list.
     */
    public void addToFavorite(String path, String name) throws IOException {
        int api_version = getApiMaxSupportedVersion(SYNO_FILESTATION_FAVOIRTE);
        ApiParameter pathParameter = api_version == 1 ? new SingleEscapeApiParameter("path", path) : new SingleApiParameter("path", path);
        List<ApiParameter> paras = Arrays.asList(
                pathParameter,
                new SingleApiParameter("name", name)
        );

        Response response = doWebApiQuery(SYNO_FILESTATION_FAVOIRTE, "add", api_version, paras);
        Utils.parseResponseToVo(response, BaseVo.class, r -> {
            List<BaseVo.Error> errorList = r.getErrorList();
            String errorName;
            if (errorList != null && errorList.size() > 0) {
                BaseVo.Error error = errorList.get(0);
                errorName = error.getName();
            } else {
                errorName = "";
            }
            return new FileStationWebApiException(r.getCode(), errorName);
        });
    }

    public void editFavoriteName(String path, String name) throws IOException {
        // Renames an existing favorite. The path is escaped on version 1.
        int api_version = getApiMaxSupportedVersion(SYNO_FILESTATION_FAVOIRTE);
        ApiParameter pathParameter = api_version == 1 ? new SingleEscapeApiParameter("path", path) : new SingleApiParameter("path", path);
        List<ApiParameter> paras = Arrays.asList(
                pathParameter,
                new SingleApiParameter("name", name)
        );

        Response response = doWebApiQuery(SYNO_FILESTATION_FAVOIRTE, "edit", api_version, paras);
        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    public void deleteFromFavorite(String path) throws IOException {
        // Removes a favorite by path. The path is escaped on version 1.
        int api_version = getApiMaxSupportedVersion(SYNO_FILESTATION_FAVOIRTE);
        List<ApiParameter> paras = Collections.singletonList(
                api_version == 1 ? new SingleEscapeApiParameter("path", path) : new SingleApiParameter("path", path)
        );

        Response response = doWebApiQuery(SYNO_FILESTATION_FAVOIRTE, "delete", api_version, paras);
        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    /**
     * Plain name search with every advanced filter left empty.
     */
    public String startSearch(String folderPath, String pattern) throws IOException {
        return startSearch(folderPath, pattern, null, null, null, null, null, null, null, null, null);
    }

    public String startSearch(String folderPath, String pattern,
                              String fileType, String extension,
                              String sizeFrom, String sizeTo,
                              String timeType, String timeFrom, String timeTo,
                              String owner, String group) throws IOException {
        // Starts a recursive search task and returns its id. Each advanced filter is sent only
        // when non-empty.
        final int API_VERSION = getApiMaxSupportedVersion(SYNO_FILESTATION_SEARCH);
        List<String> folderPathArray = new ArrayList<>();
        // if select the root home folder to search, find all shared folder path add to search range
        if ("/".equals(folderPath)) {
            WebApiConnectionManager wacm = (WebApiConnectionManager) AbsConnectionManager.getInstance();
            folderPathArray = wacm.getAllShareFolderPath();
        } else {
            folderPathArray.add(folderPath);
        }

        List<ApiParameter> paras = new ArrayList<>();
        if (API_VERSION == 1) {
            paras.add(new CompositeEscapeApiParameter("folder_path", folderPathArray));
            paras.add(new SingleEscapeApiParameter("pattern", pattern));
        } else {
            paras.add(new CompositeApiParameter("folder_path", folderPathArray));
            paras.add(new SingleApiParameter("pattern", pattern));
        }
        paras.add(new SingleApiParameter("recursive", true));

        // add more parameter for advance search
        if (!TextUtils.isEmpty(fileType)) {
            paras.add(new SingleApiParameter("filetype", fileType));
        }
        if (!TextUtils.isEmpty(extension)) {
            paras.add(new SingleApiParameter("extension", extension));
        }
        if (!TextUtils.isEmpty(sizeFrom)) {
            paras.add(new SingleApiParameter("size_from", sizeFrom));
        }
        if (!TextUtils.isEmpty(sizeTo)) {
            paras.add(new SingleApiParameter("size_to", sizeTo));
        }
        // the time filter is sent as <timeType>_from and <timeType>_to
        if (!TextUtils.isEmpty(timeType)) {
            if (!TextUtils.isEmpty(timeFrom)) {
                paras.add(new SingleApiParameter(timeType + "_from", timeFrom));
            }
            if (!TextUtils.isEmpty(timeTo)) {
                paras.add(new SingleApiParameter(timeType + "_to", timeTo));
            }
        }
        if (!TextUtils.isEmpty(owner)) {
            paras.add(new SingleApiParameter("owner", owner));
        }
        if (!TextUtils.isEmpty(group)) {
            paras.add(new SingleApiParameter("group", group));
        }

        Response response = doWebApiQuery(SYNO_FILESTATION_SEARCH, "start", API_VERSION, paras);
        TaskVo vo = Utils.parseResponseToVo(response, TaskVo.class, r -> new FileStationWebApiException(r.getCode()));
        return vo != null ? vo.getData().getTaskId() : null;
    }

    /**
     * Fetches one page of results for a running search, together with the server's finished flag.
     * Items are built with the manager flag set to false, whatever the user's role.
     */
    public SearchResultFragment.SearchResult listSearchResult(String taskId, int offset, int searchResultLimit) throws IOException {
        final int API_VERSION = getApiMaxSupportedVersion(SYNO_FILESTATION_SEARCH);
        final String[] ADDITIONAL = new String[]{"real_path", "time", "size", "worm_share"};
        List<ApiParameter> paras = new ArrayList<>();
        paras.add(new SingleApiParameter("taskid", taskId));
        paras.add(new SingleApiParameter("offset", offset));
        paras.add(new SingleApiParameter("limit", searchResultLimit));
        paras.add(new CompositeApiParameter("additional", ADDITIONAL));

        Response response = doWebApiQuery(SYNO_FILESTATION_SEARCH, "list", API_VERSION, paras);
        FileStationShareAdapterVo vo = Utils.parseResponseToVo(response, FileStationShareAdapterVo.class, r -> new FileStationWebApiException(r.getCode()));
        if (vo == null) {
            return null;
        }

        FileStationShareAdapterVo.Shares fileList = vo.getData();
        List<ResourceItem> resourceItemList = new ArrayList<>();
        for (Share f : fileList.getShareList()) {
            resourceItemList.add(ResourceItemFactory.getFromVo(f, false));
        }

        return new SearchResultFragment.SearchResult(resourceItemList, fileList.isFinished());
    }

    /**
     * Stops a search task. The reply is parsed only to surface API errors.
     */
    public void stopSearchTask(String taskId) throws IOException {
        final int API_VERSION = getApiMaxSupportedVersion(SYNO_FILESTATION_SEARCH);
        List<ApiParameter> paras = new ArrayList<>();
        paras.add(new SingleApiParameter("taskid", taskId));

        Response response = doWebApiQuery(SYNO_FILESTATION_SEARCH, "stop", API_VERSION, paras);
        Utils.parseResponseToVo(response, BaseVo.class, r -> new FileStationWebApiException(r.getCode()));
    }

    /**
     * Collects the href of each root listing entry, read through listPathItems in cache mode. Any
     * exception is printed and the paths gathered so far are returned, which after a failed
     * listing means an empty list.
     */
    public List<String> getAllShareFolderPath() {
        List<String> sharePaths = new ArrayList<>();
        // request up to 1000 shares
        try {
            for (ResourceItem item : listPathItems(CacheFileManager.EnumMode.CACHE_MODE, "/", 0, Common.LOAD_LIMIT,
                    RemoteFileSortType.NAME, FileSortOrder.ASC).getResourceItems()) {
                sharePaths.add(item.getHref());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sharePaths;
    }

    /**
     * Api Method : logout
     */
    @Override
    public void logout() throws IOException {
        // Ends the "FileStation" session at fixed auth version 1, closes the reply unread, and
        // then empties mCookieStore.
        List<ApiParameter> paras = new ArrayList<>();
        paras.add(new SingleApiParameter("session", "FileStation"));
        doWebApiQuery(SYNO_API_AUTH, "logout", WEBAPI_AUTH_VERSION, paras).close();
        mCookieStore.removeAll();
    }

    /**
     * Written by uploadForPB and cleared by cancelPhotoBackup; no other code here touches the
     * field.
     */
    protected void setCurrentPBHttpPost(Call call) {
        this.mCurrentPBHttpPost = call;
    }

    /**
     * Runs one backup upload and turns the outcome into an UploadResult. Servers with upload
     * version 3 use rename mode, others overwrite. Non-WebIOException failures are wrapped, and
     * their status codes then drive the mapping below.
     */
    public UploadResult doPhotoBackup(String backupDestPath, BackupItem backupItem) {
        WebIOException uploadException = null;
        try {
            OverWriteMode overwriteState = isSupportUploadRename() ?
                    OverWriteMode.RENAME :
                    OverWriteMode.OVERWRITE;
            // A fresh canceler is used for each call, so outside code stops a backup through
            // cancelPhotoBackup instead.
            TransferCanceler canceler = new TransferCanceler();
            uploadForPB(backupItem, backupDestPath, canceler, overwriteState);
        } catch (WebIOException e) {
            uploadException = e;
        } catch (Exception e) {
            uploadException = new WebIOException(e);
        }

        if (uploadException == null) {
            return UploadResult.SUCCESS;
        } else {
            // Status codes missing from the error-code map, such as plain HTTP or connection
            // failures, are reported as connection failures.
            WebApiErrorCode errorCode = WebApiErrorCode.getStatusCodeMap().get(uploadException.getStatusCode());
            if (errorCode == null) {
                return UploadResult.FAILED_CONNECTION;
            }

            switch (errorCode) {
                case WEBFMERR_NOT_FOUND:
                case WEBFMERR_INVALID_PATHNAME:
                case WEBFMERR_NAME_TOO_LONG:
                    return UploadResult.BAD_PATH;
                case WEBFMERR_INSUFFICIENT_PRIVILEGE:
                case WEBFMERR_FS_NO_SUPPORT:
                case WEBFMERR_VOLUME_READ_ONLY:
                    return UploadResult.NO_PERMISSION;
                case WEBFMERR_NOT_ENOUGH_QUOTA:
                case WEBFMERR_NOT_ENOUGH_VOLUME_SPACE:
                    return UploadResult.UPLOAD_EXCEED_QUOTA;
                case WEBFMERR_MVCP_FILESIZE_TOO_LARGE:
                    return UploadResult.FILE_TOO_LARGE;
                case WEBFMERR_FILE_EXISTS:
                    return UploadResult.FILE_EXISTS;
                case WEBFMERR_PROGRAM_FAILED:
                    // A generic program failure triggers a check of the destination folder, to
                    // tell a bad path apart from other causes.
                    return checkBackupPath(backupDestPath);
                default:
                    return UploadResult.FAILED_CONNECTION;
            }
        }
    }

    /**
     * Lists one entry of the backup destination to classify an earlier failure. If the listing
     * succeeds, the path is fine and the failure is reported as a connection problem. Not-found or
     * invalid-path codes give BAD_PATH.
     */
    public UploadResult checkBackupPath(String backupDestPath) {
        WebIOException uploadException = null;
        try {
            parseResourceItems(listContentFolders(backupDestPath, 0, 1, "name", "asc"));
        } catch (WebIOException e) {
            uploadException = e;
        } catch (Exception e) {
            uploadException = new WebIOException(e);
        }

        if (uploadException == null) {
            return UploadResult.FAILED_CONNECTION;
        }

        WebApiErrorCode errorCode = WebApiErrorCode.getStatusCodeMap().get(uploadException.getStatusCode());
        if (errorCode == null) {
            return UploadResult.FAILED_CONNECTION;
        }
        switch (errorCode) {
            case WEBFMERR_NOT_FOUND:
            case WEBFMERR_INVALID_PATHNAME:
                return UploadResult.BAD_PATH;
            default:
                return UploadResult.FAILED_CONNECTION;
        }
    }

    /**
     * Cancels the current backup call on a new thread, so the caller returns at once. The field is
     * cleared after cancelling.
     */
    public void cancelPhotoBackup() {
        new Thread(() -> {
            if (mCurrentPBHttpPost != null && !mCurrentPBHttpPost.isCanceled()) {
                mCurrentPBHttpPost.cancel();
                setCurrentPBHttpPost(null);
            }
        }).start();
    }

    @Override
    public void testCertificate() throws Exception {
        queryAll();
    }

    /**
     * True when the server's table lists "SYNO.Core.Network.NSM.Device".
     */
    public boolean isSRM() {
        return mKnownAPIs.containsKey("SYNO.Core.Network.NSM.Device");
    }

    /**
     * True when the server's table lists "SYNO.SynologyDrive". This is a separate key from the
     * drive files API checked in initDsmVersion.
     */
    public boolean isDriveServerInstalled() {
        return mKnownAPIs.containsKey("SYNO.SynologyDrive");
    }
}
