/*
 * Carries out the app's file, transfer and login operations against a WebDAV server through one
 * lazily built WebDav object that shares a single cookie-backed HTTP client. loginAction stores
 * the login data and discards the old WebDav, so the next getWebDav builds one from that data; it
 * then logs in and reads the server version to fill dsmVersion and the deprecated flag. Copy,
 * move, rename and upload join a folder and a name with childPath, and getItemInfo also needs
 * hrefRoot to parse the server's listing. Task commands are checked against JsonResponse.SUCCESS
 * and fail with a WebIOException carrying the text of the response's string resource.
 */
package com.zalvono.DSfile;

import android.text.TextUtils;

import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.transfer.TransferItem;
import com.zalvono.DSfile.item.transfer.TransferItemFactory;
import com.zalvono.DSfile.provider.ObjectProvider;
import com.zalvono.DSfile.util.WebdavProcesser;
import com.zalvono.DSfile.util.data.JsonResponse;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.DSfile.util.data.Thumbnail;
import com.zalvono.DSfile.vos.webdav.VersionVo;
import com.zalvono.DSfile.webdav.WebDav;
import com.zalvono.DSfile.webdav.WebdavException;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylibx.syhttp3.SyHttpClient;
import com.zalvono.sylibx.syhttp3.cookieStore.PersistentCookieStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection manager of WebDAV mode: maps the operations of {@link AbsConnectionManager} onto
 * {@link WebDav}. WebDAV calls finish before they return, so the commands get no task id to poll.
 */
public class WebDavConnectionManager extends AbsConnectionManager {
    /**
     * The oldest major system version whose WebDAV login is still supported; an older server that
     * answers the version query is deprecated.
     */
    private static final int MIN_SUPPORTED_MAJOR_VERSION = 6;

    /**
     * Kept for the manager's whole life; logout empties it but keeps the same client and WebDav.
     */
    private final PersistentCookieStore mCookieStore;
    /**
     * Built on first use and then reused, also across later logins.
     */
    private SyHttpClient mHttpClient;
    private WebDav mWebDav;
    private boolean mIsDeprecated = false;

    public WebDavConnectionManager() {
        super();
        mCookieStore = ObjectProvider.provideCookieStore(context);
        isHaveWebApi = false;
    }

    @Override
    public PersistentCookieStore getCookieStore() {
        return mCookieStore;
    }

    @Override
    protected synchronized SyHttpClient getSessionHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = createSyHttpClient(mCookieStore);
        }
        return mHttpClient;
    }

    /**
     * Builds the WebDav from the login data current at that moment; later changes to loginData
     * only take effect after loginAction clears mWebDav.
     */
    private synchronized WebDav getWebDav() {
        if (mWebDav == null) {
            mWebDav = new WebDav(getSessionHttpClient(), loginData.getUrl(), loginData.getAccount(),
                    loginData.getPassword(), getUserInputAddress(), getQCID());
        }
        return mWebDav;
    }

    @Override
    protected void loginAction(LoginData loginData, boolean loadSysInfo) throws IOException {
        setLoginData(loginData);
        // Cleared under the same lock getWebDav uses, so the call below builds a WebDav from the
        // data just set.
        synchronized (this) {
            mWebDav = null;
        }
        WebDav webDav = getWebDav();
        // A login failure propagates from here, before the version fields below are touched, so
        // they keep their previous values.
        webDav.login();

        // Servers that are not of this maker answer no version: they stay usable and are not
        // deprecated.
        VersionVo version = null;
        try {
            version = webDav.getVersion();
        } catch (Exception e) {
            // no version query on this server
        }
        // Both fields are reset before they are derived, so a server without a version query ends
        // with an empty version and is not deprecated.
        mIsDeprecated = false;
        dsmVersion = "";
        if (version != null) {
            // For example major "6", minor "2" and build "25556" give "6.2-25556".
            dsmVersion = version.majorVersion + "." + version.minorVersion + "-" + version.buildNumber;
            try {
                // Major "5" gives 5 < 6 and so deprecated, "7" does not, and a non-numeric major
                // such as "beta" lands in the catch and counts as supported.
                mIsDeprecated = Integer.parseInt(version.majorVersion) < MIN_SUPPORTED_MAJOR_VERSION;
            } catch (NumberFormatException e) {
                mIsDeprecated = false;
            }
        }
    }

    @Override
    public boolean isDeprecated() {
        return mIsDeprecated;
    }

    @Override
    public void logout() throws IOException {
        // Only the session cookies are dropped; mWebDav and mHttpClient are kept until the next
        // loginAction.
        mCookieStore.removeAll();
    }

    @Override
    public void makeDir(String strPath, String strFolder) throws IOException {
        // doMakeDir reports failure by returning non-null text, which is turned into a
        // WebdavException for the child path; that text itself is not passed on.
        String error = getWebDav().doMakeDir(childPath(strPath, strFolder));
        if (error != null) {
            throw new WebdavException("Failed to create the folder", childPath(strPath, strFolder));
        }
    }

    @Override
    public void rename(String strSrc, String strDst) throws IOException {
        // strDst is a bare name joined to the source's folder, so the item stays in its folder; an
        // existing target is handled with SKIP.
        String dest = childPath(Utilities.getDirPath(strSrc), strDst);
        getWebDav().doMove(strSrc, dest, OverWriteMode.SKIP);
    }

    @Override
    public String delete(String strSrc) throws IOException {
        getWebDav().doDelete(strSrc);
        return null;
    }

    @Override
    public String copy(List<String> strSrcList, String strDst, OverWriteMode overWriteMode) throws IOException {
        // Each source is copied by its own request into strDst under its last path segment; a
        // failure stops the loop and leaves the earlier items copied.
        for (String src : strSrcList) {
            getWebDav().doCopy(src, childPath(strDst, Utilities.getLastName(src)), overWriteMode);
        }
        return null;
    }

    @Override
    public String move(List<String> strSrcList, String strDst, OverWriteMode overWriteMode) throws IOException {
        // As in copy, items before a failing one stay moved.
        for (String src : strSrcList) {
            getWebDav().doMove(src, childPath(strDst, Utilities.getLastName(src)), overWriteMode);
        }
        return null;
    }

    @Override
    public ResourceItem getItemInfo(String strSrc) throws IOException {
        String xml = getWebDav().doListPath(strSrc);
        try {
            // The parser gets the href root of strSrc's parent folder; any parse failure,
            // including a runtime one, becomes a WebdavException naming strSrc.
            return WebdavProcesser.parseOneResourceItem(xml, hrefRoot(Utilities.getDirPath(strSrc)));
        } catch (Exception e) {
            throw new WebdavException(e.getMessage(), strSrc, e);
        }
    }

    /**
     * The task list of the server's WebDAV helper: a JSON array of tasks, each read by
     * {@link TransferItemFactory#getFromJson}.
     */
    @Override
    public ArrayList<TransferItem> enumRemoteTask() throws IOException {
        ArrayList<TransferItem> list = new ArrayList<>();
        String json = getWebDav().enumRemoteTask(getAccount());
        // An empty or null reply means no tasks, not an error.
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray tasks = new JSONArray(json);
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                TransferItem item = TransferItemFactory.getFromJson(context, task);
                // Tasks the factory returns null for are skipped.
                if (item != null) {
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            // A malformed array or entry discards the whole list instead of returning the tasks
            // parsed so far.
            throw new WebdavException("Invalid task list", "", e);
        }
        return list;
    }

    @Override
    public void downloadByQuery(String strRemoteUrl, String strPath, TransferCanceler transferCanceler) throws IOException {
        getWebDav().queryDownload(strRemoteUrl, strPath, transferCanceler);
    }

    @Override
    protected void downloadByServiceInternal(String strRemoteUrl, String strPath, long fileSize, TransferCanceler transferCanceler) throws IOException {
        getWebDav().doGet(strRemoteUrl, strPath);
    }

    @Override
    public void cancelRemoteTask(TransferItem transferItem) throws IOException {
        checkTaskResponse(getWebDav().cancelRemoteTask(getAccount(), transferItem));
    }

    @Override
    public void clearRemoteTask(boolean remain) throws IOException {
        checkTaskResponse(getWebDav().clearRemoteTask(getAccount(), remain));
    }

    private void checkTaskResponse(JsonResponse response) throws IOException {
        // Any response other than SUCCESS fails, with the user text taken from that response's
        // string resource id.
        if (response != JsonResponse.SUCCESS) {
            throw new WebIOException(context.getString(response.getId()));
        }
    }

    @Override
    public void deleteTransferTask(String strPath, String strRemoteUrl) throws IOException {
        getWebDav().doDeleteTransferTask(strPath, strRemoteUrl);
    }

    @Override
    public RemoteList parseResourceItems(String xml) throws Exception {
        List<ResourceItem> items = WebdavProcesser.parseResourceItem(xml);
        // Reported as one page starting at 0, with the item count given for both size arguments.
        return new RemoteList(items.size(), 0, items.size(), items);
    }

    /**
     * WebDAV lists a folder whole: offset, limit and sorting are the caller's.
     */
    @Override
    public String listPathFolders(String strPath, int offset, int limit, String sortBy, String sortDirection) throws IOException {
        return getWebDav().doListPath(strPath);
    }

    @Override
    public String getUSBList() throws IOException {
        throw new WebdavException("USB devices are not listed over WebDAV");
    }

    @Override
    public void doEjectUSBList(String url) throws IOException {
        throw new WebdavException("USB devices are not ejected over WebDAV");
    }

    @Override
    public void upload(String strLocalPath, String remotePath, String filename, long fileSize, TransferCanceler transferCanceler) throws IOException {
        // The shorter upload overwrites an existing remote file.
        upload(strLocalPath, remotePath, filename, fileSize, transferCanceler, OverWriteMode.OVERWRITE);
    }

    @Override
    public void upload(String strLocalPath, String remotePath, String filename, long fileSize, TransferCanceler transferCanceler, OverWriteMode overWriteMode) throws IOException {
        WebDav webDav = getWebDav();
        BackgroundTaskService service = BackgroundTaskService.getInstance();
        // Progress is forwarded to the background service's listener only when the service exists
        // and has one.
        if (service != null && service.getProgressChangeListener() != null) {
            webDav.setProgressChangeListener(service.getProgressChangeListener());
        }
        // With SKIP and an existing target nothing is sent, yet the listener is told the file
        // finished with HTTP 200, so the transfer shows as done.
        if (overWriteMode == OverWriteMode.SKIP && remoteExists(childPath(remotePath, filename))) {
            if (service != null && service.getProgressChangeListener() != null) {
                service.getProgressChangeListener().onProgressFinish(HttpURLConnection.HTTP_OK, strLocalPath);
            }
            return;
        }
        webDav.doPut(strLocalPath, childPath(remotePath, filename), fileSize, transferCanceler);
    }

    private boolean remoteExists(String remotePath) {
        try {
            // Any IOException, including one caused by a server error instead of a missing file,
            // counts as absent, so upload then sends the file.
            return getItemInfo(remotePath) != null;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getItemUrl(String remotePath) {
        return getWebDav().generateSecureURL(remotePath, true);
    }

    /**
     * The link mailed for an item: its WebDAV address without credentials.
     */
    public String getItemShareUrl(String remotePath) {
        return getWebDav().generateURL(remotePath);
    }

    /**
     * WebDAV has no thumbnails: the picture itself is loaded.
     */
    @Override
    public String getThumbUrl(String remotePath, Thumbnail thumbnail) {
        return getWebDav().generateSecureURL(remotePath, false);
    }

    private static String childPath(String dir, String name) {
        // A slash is added only when dir lacks one: ("/a", "b") and ("/a/", "b") both give "/a/b",
        // and an empty dir gives "/b".
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    /**
     * The decoded href under which the server answers for a folder, as the PROPFIND parsing
     * strips it from each child's href.
     */
    private String hrefRoot(String dir) {
        URL url = loginData.getUrl();
        String base = url.getPath();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // For a login URL path "/webdav/" and dir "home/docs", base becomes "/webdav" and the
        // result "/webdav/home/docs/"; a dir already starting with a slash gets no second one.
        String root = base + (dir.startsWith("/") ? dir : "/" + dir);
        return root.endsWith("/") ? root : root + "/";
    }
}
