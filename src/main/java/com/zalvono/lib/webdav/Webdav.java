/*
 * WebDAV client over Apache HttpClient. Each do* method builds its URL with generateURL and sends
 * the request through executeWrapper, which adds a Basic Authorization header when credentials
 * were given. It then checks the status with WebdavUtil.isGoodResponse. On a bad status it aborts
 * the request and throws WebdavException; otherwise it returns the reply body as text. Uploads and
 * downloads wrap their data in notifier entities that report progress to the listener from
 * setProgressChangeListener and stop when the TransferCancelar fires. login checks that the server
 * answers OPTIONS with a DAV header before other calls are worth making.
 */
package com.zalvono.lib.webdav;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.Cancelable;
import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.TransferCancelar;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.App;
import com.zalvono.lib.command.CancelException;
import com.zalvono.lib.net.ConnectionClient;
import com.zalvono.lib.net.NotifierHttpGetEntity;
import com.zalvono.lib.net.NotifierHttpPutEntity;
import com.zalvono.lib.net.ProgressUpdateListener;
import com.zalvono.lib.net.TransferCancelException;
import com.zalvono.lib.util.Base64;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.webdav.model.Root;
import com.zalvono.lib.webdav.util.HttpCopy;
import com.zalvono.lib.webdav.util.HttpMkCol;
import com.zalvono.lib.webdav.util.HttpMove;
import com.zalvono.lib.webdav.util.HttpOptions;
import com.zalvono.lib.webdav.util.HttpPropFind;
import com.zalvono.lib.webdav.util.WebdavUtil;
import com.zalvono.lib.webdav.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.util.EntityUtils;

public class Webdav {

    public final static String AUTHORIZATION = "Authorization";
    public final static String USER_AGENT = "DSfile";
    /**
     * Chooses how generateSecureURL carries the credentials: true appends them as a _basic query
     * parameter, false places user:password@ before the host.
     */
    private boolean mSupportExternalAuth = true;
    /**
     * Host string, usually ip:port, placed right after the scheme in every URL this class builds.
     */
    private String mConnectDSIP = null;
    private boolean mIsHttps = false;
    /**
     * May stay null; every use checks it first.
     */
    private AbsConnectionManager.ProgressChangeListener mProgressChangeListener = null;

    /**
     * Client built in the constructor; it holds the credentials and runs the calls that
     * executeWrapper makes without isAsyncCall.
     */
    ConnectionClient mWebdavClient = null;

    /**
     * Null when the default registry is used; kept so executeWrapper can get per-call clients with
     * the same registry.
     */
    private SchemeRegistry mSchemeRegistry = null;

    /**
     * True only when both user name and password were given; it gates the Basic header in
     * executeWrapper and the result of getAuthorization.
     */
    boolean authEnabled;

    public void setSupportExternalAuth(boolean supportExternalAuth) {
        this.mSupportExternalAuth = supportExternalAuth;
    }

    /**
     * Registry used when the caller passes none. The third Scheme argument is the default port
     * used when a URL names none. Which https socket factory is registered depends on
     * Common.needVerifyCertificate for the app context.
     */
    private static SchemeRegistry getWebdavSchemeRegistry() {

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 5005));
        boolean needVefifyCert = Common.needVerifyCertificate(App.getContext());
        if (needVefifyCert) {
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 5006));
        } else {
            schemeRegistry
                    .register(new Scheme("https", new com.zalvono.lib.relay.FakeSocketFactory(), 5006));
        }
        return schemeRegistry;
    }

    public Webdav(String dsIP, int dsPort, boolean isHttps, String userName, String password)
            throws WebdavException {
        // Joins IP and port into one host string and passes a null registry, so the default
        // registry is built.
        this(dsIP + ":" + dsPort, isHttps, userName, password, null);
    }

    public Webdav(String dsIP, Boolean isHttps, String userName, String password,
            SchemeRegistry schemeRegistry) throws WebdavException {
        // The client must exist before the credentials are set on it below.
        if (schemeRegistry == null)
            mWebdavClient = getHttpClient();
        else
            mWebdavClient = getHttpClient(schemeRegistry);
        mConnectDSIP = dsIP;
        mSchemeRegistry = schemeRegistry;
        mIsHttps = isHttps;
        // If either value is null, no credentials are stored and requests go out without an
        // Authorization header.
        if (userName != null && password != null) {
            mWebdavClient.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(userName, password));
            authEnabled = true;
        }

    }

    private ConnectionClient getHttpClient() {
        return ConnectionClient.getClient(getWebdavSchemeRegistry(), USER_AGENT);
    }

    private ConnectionClient getHttpClient(SchemeRegistry schemeRegistry) {
        return ConnectionClient.getClient(schemeRegistry, USER_AGENT);
    }

    public void login() throws WebdavException, IOException {

        // Sends OPTIONS to the root. It needs status 200 and a first DAV header whose value
        // contains 1: "1, 2" passes, while a missing header fails. A non-200 status throws
        // WebdavException; the header checks throw IOException.
        HttpOptions httpOptions = new HttpOptions(generateURL("/"));
        HttpResponse response = executeWrapper(httpOptions);
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new WebdavException(null, response.getStatusLine().getStatusCode(), null);
        }
        // make sure the server speaks WebDAV by checking the DAV response header
        Header[] headers = response.getHeaders("DAV");
        if (headers.length == 0) {
            throw new IOException("No WebDav");
        }
        Header header = headers[0];
        if (!header.getValue().contains("1")) {
            throw new IOException("No WebDav");
        }
    }

    public String doPropFind(String url) throws WebdavException, IOException {

        // Returns the multistatus XML as text, which is the input
        // WebdavProcesser.parseResourceItem expects.
        HttpPropFind propFind = new HttpPropFind(generateURL(url));

        propFind.setEntity(WebdavUtil.getResourcesEntity());
        HttpResponse response = executeWrapper(propFind);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            // Aborting before throwing stops the request, whose body is never read.
            propFind.abort();
            throw new WebdavException("Failed to get resources from the url", url, statusLine
                    .getStatusCode(), statusLine.getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();
        return EntityUtils.toString(entity);
    }

    public String doCopy(String url, String desUrl, Common.OverWriteMode overWriteMode)
            throws WebdavException, IOException {
        HttpCopy copy = new HttpCopy(generateURL(url), generateURL(desUrl), overWriteMode);
        copy.setEntity(WebdavUtil.getResourcesEntity());
        // Copy, move, put and get pass isAsyncCall true, so each runs on a client obtained for
        // that call rather than on mWebdavClient.
        HttpResponse response = executeWrapper(copy, true);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            copy.abort();
            throw new WebdavException("Failed to copy from source: " + url
                    + " to destination: " + desUrl, url, statusLine.getStatusCode(), statusLine
                    .getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();
        return EntityUtils.toString(entity);
    }

    public String doMakeDir(String url) throws WebdavException, IOException {
        HttpMkCol mkcol = new HttpMkCol(generateURL(url));
        HttpResponse response = executeWrapper(mkcol);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            mkcol.abort();
            throw new WebdavException("Failed to make directory", url, statusLine.getStatusCode(),
                    statusLine.getReasonPhrase());
        } else {
            // 201 Created yields null; any other good status yields the reply body.
            if (HttpStatus.SC_CREATED == statusLine.getStatusCode()) {
                return null;
            } else {
                HttpEntity entity = response.getEntity();
                return EntityUtils.toString(entity);
            }

        }
    }

    public String doDelete(String url) throws WebdavException, IOException {
        HttpDelete delete = new HttpDelete(generateURL(url));
        HttpResponse response = executeWrapper(delete);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            delete.abort();
            throw new WebdavException("Failed to delete", url, statusLine.getStatusCode(),
                    statusLine.getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        // A DELETE reply may carry no entity, so null is returned instead of reading one.
        return (entity != null) ? EntityUtils.toString(entity) : null;
    }

    public String doMove(String url, String desUrl, Common.OverWriteMode overWriteMode)
            throws WebdavException, IOException {
        HttpMove move = new HttpMove(generateURL(url), generateURL(desUrl), overWriteMode);
        move.setEntity(WebdavUtil.getResourcesEntity());
        HttpResponse response = executeWrapper(move, true);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            move.abort();
            throw new WebdavException("Failed to move from source: " + url + " to destination: "
                    + desUrl, url, statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();
        return EntityUtils.toString(entity);

    }

    public String doPut(String src, String dst, Long chunkSize, TransferCancelar transferCancelar)
            throws WebdavException, IOException, CancelException {
        // Streams the local file at src as the PUT body; on a good status the listener gets
        // onProgressFinish(200, src).
        HttpPut post = new HttpPut(generateURL(dst));
        final NotifierHttpPutEntity notifier = new NotifierHttpPutEntity(new BufferedInputStream(
                new FileInputStream(src)), src, chunkSize);

        notifier.setOnProgressUpdate(new ProgressUpdateListener() {
            @Override
            public void onProgressUpdate(long transferredSize, String filename) {
                if (mProgressChangeListener != null) {
                    mProgressChangeListener.onProgressUpdate(transferredSize, filename);
                }
            }
        });

        // Cancel is wired before execute because the body is streamed during execute, and stopping
        // the entity is how a running upload is cut off.
        transferCancelar.setCancelListener(new Cancelable() {
            
            @Override
            public void onCancel() {
               notifier.stop();               
            }
        });
        
        post.setEntity(notifier);
        HttpResponse response = executeWrapper(post, true);

        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            post.abort();
            throw new WebdavException("Failed to move from source: " + src + " to destination: "
                    + dst, src, statusLine.getStatusCode(), statusLine.getReasonPhrase());
        } else {
            if (mProgressChangeListener != null) {
                mProgressChangeListener.onProgressFinish(200, src);
            }

        }
        HttpEntity entity = response.getEntity();
        return entity != null ? EntityUtils.toString(entity) : null;
    }

    /**
     * Same upload as the file variant, but reads the caller's stream; srcName stands in for the
     * path in the notifier, the error and the finish report.
     */
    public String doPut(InputStream sourceStream, String srcName, String dst, Long chunkSize,
            TransferCancelar transferCancelar) throws WebdavException, IOException,
            CancelException {
        HttpPut post = new HttpPut(generateURL(dst));

        final NotifierHttpPutEntity notifier = new NotifierHttpPutEntity(new BufferedInputStream(
                sourceStream), srcName, chunkSize);

        notifier.setOnProgressUpdate(new ProgressUpdateListener() {
            @Override
            public void onProgressUpdate(long transferredSize, String filename) {
                if (mProgressChangeListener != null) {
                    mProgressChangeListener.onProgressUpdate(transferredSize, filename);
                }
            }
        });
        
        transferCancelar.setCancelListener(new Cancelable() {
            
            @Override
            public void onCancel() {
               notifier.stop();               
            }
        });
      
        
        post.setEntity(notifier);
        HttpResponse response = executeWrapper(post, true);

        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            post.abort();
            throw new WebdavException("Failed to move from source: " + srcName
                    + " to destination: " + dst, srcName, statusLine.getStatusCode(), statusLine
                    .getReasonPhrase());
        } else {
            if (mProgressChangeListener != null) {
                mProgressChangeListener.onProgressFinish(200, srcName);
            }

        }

        HttpEntity entity = response.getEntity();
        return entity != null ? EntityUtils.toString(entity) : null;
    }

    public String doGet(String url, String destPath, long chunkSize,
            TransferCancelar transferCancelar) throws WebdavException, IOException,
            IllegalStateException, CancelException {
        // Delegates with a fixed tag string, so this overload always sends an If-None-Match header
        // for that value.
        return doGet(url, destPath, chunkSize, transferCancelar, "4fda6a2043824");
    }

    public String doGet(String url, String destPath, long chunkSize,
            TransferCancelar transferCancelar, String last_modify) throws WebdavException, IOException,
            IllegalStateException, CancelException {
        // Downloads url into a new local file named after destPath. A 304 reply writes nothing and
        // returns an empty string, and cancel also ends with an empty string. An I/O error deletes
        // the partial file and is rethrown.
        HttpGet get = new HttpGet(generateURL(url));

        // conditional request on the given ETag
        if (last_modify != null && last_modify.length() > 0) {
            get.setHeader("If-None-Match", "\"" + last_modify + "\"");
        }

        // The request is sent before the local name is chosen. The loop below only builds a File
        // object, so nothing is created on disk unless the body is written.
        HttpResponse response = executeWrapper(get, true);
        // pick a destination name that does not exist yet
        File file = new File(destPath);
        int fileindex = 1;
        // Each try rebuilds from destPath. With /d/a.txt and /d/a-1.txt both present, the names
        // tried are /d/a-1.txt and then /d/a-2.txt. A dot counts as the start of an extension only
        // after the last separator, so /d.x/f becomes /d.x/f-1.
        while (file.exists()) {
            String tempDestPath = destPath;
            String subfix = "-" + String.valueOf(fileindex++);
            int pos;
            if (-1 != (pos = tempDestPath.lastIndexOf('.'))
                    && pos > tempDestPath.lastIndexOf(File.separatorChar)) {
                String ext = tempDestPath.substring(pos);
                tempDestPath = tempDestPath.substring(0, pos) + subfix + ext;
            } else {
                tempDestPath += subfix;
            }
            file = new File(tempDestPath);
        }
        StatusLine statusLine = response.getStatusLine();
        // 304 is excluded from the error branch explicitly, so it reaches the not-modified branch
        // whatever isGoodResponse says about it.
        if (statusLine.getStatusCode() != HttpStatus.SC_NOT_MODIFIED
                && !WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            get.abort();
            throw new WebdavException("Failed to move from source: " + url + " to destination: "
                    + destPath, url, statusLine.getStatusCode(), statusLine.getReasonPhrase());
        } else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
            if (mProgressChangeListener != null) {
                // Reports 200 for the url even though no data was transferred.
                mProgressChangeListener.onProgressFinish(200, url);
            }
            return "";
        } else {
            final NotifierHttpGetEntity notifier = new NotifierHttpGetEntity(url, chunkSize);

            notifier.setOnProgressUpdate(new ProgressUpdateListener() {
                @Override
                public void onProgressUpdate(long transferredSize, String filename) {
                    if (mProgressChangeListener != null) {
                        mProgressChangeListener.onProgressUpdate(transferredSize, filename);
                    }
                }
            });

            transferCancelar.setCancelListener(new Cancelable() {
                
                @Override
                public void onCancel() {
                   notifier.stop();               
                }
            });
            // Status the finally block reports for the url: 200 on success, 400 after cancel, 408
            // after an I/O error.
            int progressFinishRes = 200;
            
            try {
                notifier.writeTo(response.getEntity().getContent(), file);
            } catch (TransferCancelException e) {

                // remove the partial file
                if (file.exists())
                {
                    file.delete();
                }
                

                // drop the source from the remote file filter set
                HashSet<String> filterMap = Common.getFileFilterSet(AbsBasicFragment.SourceOptions.REMOTE);
               
                if (filterMap.contains(url)){
                    filterMap.remove(url);
                }
                
                if (mProgressChangeListener != null) {
                    // On cancel the parent folder is reported with 400 twice, once as getDirPath
                    // returns it and once ending in /. The finally block then reports 400 for the
                    // url as well.
                    String folderPath = Utilities.getDirPath(url);
                    progressFinishRes = 400;
                    mProgressChangeListener.onProgressFinish(progressFinishRes, folderPath);
                    if (!folderPath.endsWith("/")) {
                        folderPath += "/";
                    }
            
                    mProgressChangeListener.onProgressFinish(progressFinishRes, folderPath);
                    
                }
                // Cancel ends with an empty string rather than an exception; the return still runs
                // the finally block.
                return "";
            } catch (IOException e) {
                if (file.exists()) {
                    file.delete();
                }
                // The partial file is gone by now; 408 is set for the finally report and the error
                // goes on to the caller.
                progressFinishRes = HttpStatus.SC_REQUEST_TIMEOUT;
                throw e;
            } finally {
                // Runs on success, cancel and I/O error alike, so with a listener set, the url
                // gets one onProgressFinish from here in each of those cases.
                if (mProgressChangeListener != null) {
                    mProgressChangeListener.onProgressFinish(progressFinishRes, url);

                }
            }
            

        }

        // Reached after a completed download; the data is only on disk, not in the returned
        // string.
        return "";
    }

    public String generateURL(String path) {
        String ret = (mIsHttps ? "https://" : "http://") + mConnectDSIP;
        StringTokenizer sToken = new StringTokenizer(path, "/");
        while (sToken.hasMoreTokens()) {
            String cur = sToken.nextToken();
            ret += "/" + WebdavUtil.encodeURL(cur);
        }
        if (path.endsWith("/")) {
            if (!ret.endsWith("/")) {
                ret += "/";
            }
        }
        return ret;
    }

    public String generateSecureURL(String path) {

        // Uses the credentials without a check, so it needs a Webdav built with both user name and
        // password.
        Credentials cred = mWebdavClient.getCredentials(AuthScope.ANY);

        String credString = cred.getUserPrincipal().getName() + ":" + cred.getPassword() + "@";

        String ret = ((mIsHttps ? "https://" : "http://"))
                + ((mSupportExternalAuth) ? "" : credString) + mConnectDSIP;
        StringTokenizer sToken = new StringTokenizer(path, "/");
        while (sToken.hasMoreTokens()) {
            String cur = sToken.nextToken();
            ret += "/" + WebdavUtil.encodeURL(cur);
        }
        if (path.endsWith("/")) {
            if (!ret.endsWith("/")) {
                ret += "/";
            }
        }
        // The _basic value is Base64 of user:password, the same form as in the Authorization
        // header.
        if (mSupportExternalAuth) {
            ret += "?_basic="
                    + new String(Base64.byteArrayToBase64(new String(cred.getUserPrincipal()
                            .getName()
                            + ":" + cred.getPassword()).getBytes()));

        }
        return ret;
    }

    public static Root parseXML(String strResponse) throws Exception {
        try {
            // A fresh XMLParser per call keeps no state between calls; parser exceptions reach the
            // caller unchanged.
            XMLParser mXMLParser = new XMLParser();
            return mXMLParser.parse(strResponse);
        } catch (Exception e) {
            throw e;
        }

    }

    public String getAuthorization() {
        String result = null;
        // Null when no credentials were given; otherwise the same Basic value that executeWrapper
        // sets on each request.
        if (authEnabled) {
            Credentials cred = mWebdavClient.getCredentials(AuthScope.ANY);
            result = "Basic "
                    + new String(Base64.byteArrayToBase64(new String(cred.getUserPrincipal()
                            .getName()
                            + ":" + cred.getPassword()).getBytes()));
        }
        return result;
    }

    private HttpResponse executeWrapper(HttpRequestBase requestBase) throws IOException {
        return executeWrapper(requestBase, false);
    }

    private HttpResponse executeWrapper(HttpRequestBase requestBase, boolean isAsyncCall)
            throws IOException {
        try {
            // The header is set on the request itself, so it is sent with the first request
            // whichever client runs it, without waiting for a 401 challenge.
            if (authEnabled) {
                Credentials cred = mWebdavClient.getCredentials(AuthScope.ANY);
                String authString = "Basic "
                        + new String(Base64.byteArrayToBase64(new String(cred.getUserPrincipal()
                                .getName()
                                + ":" + cred.getPassword()).getBytes()));
                requestBase.setHeader(AUTHORIZATION, authString);
            }

            HttpResponse response;
            if (isAsyncCall) {
                // The per-call client uses the caller's registry when one was given, else the
                // default one.
                ConnectionClient aClient = (mSchemeRegistry == null) ? getHttpClient()
                        : getHttpClient(mSchemeRegistry);
                response = aClient.execute(requestBase);
            } else {
                response = mWebdavClient.execute(requestBase);
            }

            return response;

        } catch (IOException e) {
            // The request is aborted before the I/O error goes back to the caller.
            requestBase.abort();
            throw e;
        }
    }

    public void setProgressChangeListener(AbsConnectionManager.ProgressChangeListener progressChangeListener) {
        // The anonymous progress callbacks read this field each time they fire, so setting or
        // clearing it also affects transfers already running.
        mProgressChangeListener = progressChangeListener;
    }
}
