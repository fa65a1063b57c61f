/*
 * Wraps a WebDAV server reached at host or host:port in an HTTP client, turning OPTIONS, PROPFIND,
 * COPY, MOVE, MKCOL, DELETE and PUT into requests whose URLs come from generateURL and which are
 * sent through executeWrapper. When credentials are given at construction, executeWrapper adds a
 * Basic Authorization header before sending. A status rejected by WebdavUtil.isGoodResponse aborts
 * the request and raises WebdavException; otherwise the response body, if any, comes back as a
 * string. Uploads report progress to the listener from setProgressChangeListener and can be
 * stopped through a TransferCanceler, while downloads are queued with the download service rather
 * than fetched here.
 */
package com.zalvono.DSfile.webdav;

import android.content.Context;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.Cancelable;
import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.TransferCanceler;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.util.DownloadServiceIntentUtils;
import com.zalvono.DSfile.webdav.model.Root;
import com.zalvono.DSfile.webdav.util.HttpCopy;
import com.zalvono.DSfile.webdav.util.HttpMkCol;
import com.zalvono.DSfile.webdav.util.HttpMove;
import com.zalvono.DSfile.webdav.util.HttpOptions;
import com.zalvono.DSfile.webdav.util.HttpPropFind;
import com.zalvono.DSfile.webdav.util.WebdavUtil;
import com.zalvono.DSfile.webdav.util.XMLParser;
import com.zalvono.lib.net.ConnectionClient;
import com.zalvono.lib.net.NotifierHttpPutEntity;
import com.zalvono.lib.net.ProgressUpdateListener;
import com.zalvono.lib.relay.FakeSocketFactory;
import com.zalvono.lib.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.util.EntityUtils;

public class Webdav {
	private boolean mSupportExternalAuth = true;        // pass credentials as a _basic query parameter instead of in the URL

	public final static String AUTHORIZATION = "Authorization";
    public final static String USER_AGENT = "DSfile";

    /**
     * Used verbatim as the URL authority by generateURL and generateSecureURL, so it may carry a
     * ":port" suffix, as the int-port constructor produces.
     */
    private String mConnectDSIP = null;
    private boolean mIsHttps = false;

    private AbsConnectionManager.ProgressChangeListener mProgressChangeListener = null;

    /**
     * Set only when the constructor got both a username and a password; it gates the Authorization
     * header in executeWrapper and the value from getAuthorization.
     */
    boolean authEnabled;
    /**
     * Holds the credentials that executeWrapper, getAuthorization and generateSecureURL read back;
     * it serves every request that is not sent with isPut set.
     */
    ConnectionClient mWebdavClient = null; //HTTP connection to WebDAV

    public void setSupportExternalAuth(boolean support) {
        mSupportExternalAuth = support;
    }
    
    /**
     * Builds a new registry on each call, with default ports 5005 for http and 5006 for https;
     * https checks certificates only when Common.needVerifyCertificate says so and otherwise uses
     * FakeSocketFactory.
     */
    private static SchemeRegistry getWebdavSchemeRegistry() {
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 5005));
        if(Common.needVerifyCertificate(App.getContext())) {
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 5006));
        } else {
            schemeRegistry.register(new Scheme("https", new FakeSocketFactory(), 5006));
        }
        return schemeRegistry;
	}

    public Webdav(String host, Boolean isHttps, String  username, String password, SchemeRegistry registry) throws WebdavException {
    	// A null registry falls back to the default registry above; note that executeWrapper's
    	// isPut path always uses the default one regardless of what is passed here.
    	if ( registry == null ) {
    		mWebdavClient  = getHttpClient();
    	} else {
    		mWebdavClient  = getHttpClient(registry);
    	}
    	
        mConnectDSIP = host;
        mIsHttps = isHttps;
        // If either value is null, no credentials are stored and no Authorization header is sent.
        // AuthScope.ANY_HOST with port -1 matches any host and port.
        if (username != null && password != null) {
            mWebdavClient.setCredentials(new AuthScope(AuthScope.ANY_HOST, -1), new UsernamePasswordCredentials(username,
                    password));
            authEnabled = true;
        }
    }

	public Webdav(String ip, int port, boolean isHttps, String username, String password)
	                                                                      throws WebdavException {
		// Joins host and port into one authority, e.g. "host" and 5006 become "host:5006".
		this(ip + ":" + port, Boolean.valueOf(isHttps), username, password, null);
	}


	private ConnectionClient getHttpClient() {
		return ConnectionClient.getClient( getWebdavSchemeRegistry() , USER_AGENT);
	}
	
	private ConnectionClient getHttpClient(SchemeRegistry registry) {
		return ConnectionClient.getClient( registry , USER_AGENT);
	}

	/**
	 * Checks reachability and WebDAV support: the OPTIONS request on the root must return 200, and
	 * the first DAV header must contain "1", e.g. a value of "1,2" passes while a missing header
	 * fails.
	 */
	public void login() throws IOException {
        // try webdav options command
        HttpOptions resource = new HttpOptions(generateURL("/"));
        HttpResponse response = executeWrapper(resource);
        
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new WebdavException(null, response.getStatusLine().getStatusCode(), null);
        }

        Header[] headers = response.getHeaders("DAV");
        if (headers.length == 0) {
            throw new IOException("No WebDav");
        }
        if (!headers[0].getValue().contains("1")) {
            throw new IOException("No WebDav");
        }
    }

	/**
	 * Sends a PROPFIND with WebdavUtil.getResourcesEntity as its body and returns the raw XML,
	 * which parseXML can turn into a Root.
	 */
	public String doPropFind(String url) throws IOException {
	    
		HttpPropFind resource = new HttpPropFind(generateURL(url));
        resource.setEntity(WebdavUtil.getResourcesEntity());

        HttpResponse response = executeWrapper(resource);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            resource.abort();
            throw new WebdavException("Failed to get resources from the url", url, statusLine
                    .getStatusCode(), statusLine.getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();

        // EntityUtils.toString reads the body to its end, which also frees the connection for
        // reuse.
        return EntityUtils.toString(entity);
	}

	public String doCopy(String src, String dst, Common.OverWriteMode mode) throws IOException {
	    HttpCopy resource = new HttpCopy(generateURL(src), generateURL(dst), mode);
        resource.setEntity(WebdavUtil.getResourcesEntity());

        // Sent with isPut set, so it goes through a fresh client from getHttpClient rather than
        // mWebdavClient.
        HttpResponse response = executeWrapper(resource, true);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            resource.abort();
            throw new WebdavException("Failed to copy from source: " + src + " to"
                    + " destination: " + dst, src, statusLine.getStatusCode(), statusLine
                    .getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();

        if (entity != null)
            return EntityUtils.toString(entity);
        return null;
	}

	public String doMakeDir(String url) throws IOException {
		HttpMkCol resource = new HttpMkCol(generateURL(url));
        HttpResponse response = executeWrapper(resource);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            resource.abort();
            throw new WebdavException("Failed to make directory", url, statusLine.getStatusCode(),
                    statusLine.getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        // A 201 Created yields null after the body is discarded; any other accepted status returns
        // the body text.
        if( HttpStatus.SC_CREATED != statusLine.getStatusCode() ){
        	return EntityUtils.toString(entity);
        }else{
        	// Closing the content stream releases the connection even though the body is not read.
        	consumeQuietly(entity);
        }
		return null;
	}

	
	
	public String doDelete(String url) throws IOException {
        HttpDelete resource = new HttpDelete(generateURL(url));

        HttpResponse response = executeWrapper(resource);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            resource.abort();
            throw new WebdavException("Failed to delete", url, statusLine.getStatusCode(),
                    statusLine.getReasonPhrase());
        }

        HttpEntity entity = response.getEntity();
        if ( entity != null ) {
            return EntityUtils.toString(entity);
        }
        
        return null;
    }
	
	public String doMove(String src, String dst, Common.OverWriteMode mode) throws IOException {
		
		HttpMove resource = new HttpMove(generateURL(src), generateURL(dst), mode);
        resource.setEntity(WebdavUtil.getResourcesEntity());

        HttpResponse response = executeWrapper(resource, true);
        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            resource.abort();
            throw new WebdavException("Failed to move from source: " + src + " to"
                    + " destination: " + dst, src, statusLine.getStatusCode(), statusLine
                    .getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        if (entity != null)
            return EntityUtils.toString(entity);
        return null;
	}
	
	//文件上传
	public String doPut(String src, String dst, final Long timestamp, TransferCanceler canceler) throws IOException {
		
		// Uploads the local file at src to dst, streaming it through NotifierHttpPutEntity so
		// progress and cancellation reach the callers.
		HttpPut resource = new HttpPut(generateURL(dst));
        // Opened before the request; the finally block below closes it whether execute returns or
        // throws.
        final FileInputStream fileStream = new FileInputStream(src);
        final NotifierHttpPutEntity notifier =
                new NotifierHttpPutEntity(new BufferedInputStream(fileStream), src,
                        timestamp);
        // The listener field is read at callback time, so a listener set during the upload still
        // receives updates.
        notifier.setOnProgressUpdate(new ProgressUpdateListener() {
            @Override
            public void onProgressUpdate(long percentage, String etag) {
                if (mProgressChangeListener != null)
                    mProgressChangeListener.onProgressUpdate(percentage, etag);
            }
        });

        // Cancelling through the canceler calls stop on this upload's entity.
        canceler.setCancelListener(new Cancelable() {
            @Override
            public void onCancel() {
                notifier.stop();
            }
        });

        resource.setEntity(notifier);
        HttpResponse response;
        try {
            response = executeWrapper(resource, true);
        } finally {
            try {
                fileStream.close();
            } catch (IOException ignore) {
                // ignore
            }
        }

        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            resource.abort();
            throw new WebdavException("Failed to move from source: " + src + " to"
                    + " destination: " + dst, src, statusLine.getStatusCode(), statusLine
                    .getReasonPhrase());
        }
        // onProgressFinish is reached only after an accepted status, and always reports SC_OK.
        if (mProgressChangeListener != null)
            mProgressChangeListener.onProgressFinish(HttpStatus.SC_OK, src);
        HttpEntity entity = response.getEntity();
        if (entity != null)
            return EntityUtils.toString(entity);
        return null;
	}
	
	//文件上传
	public String doPut(InputStream inputStream, String fileName, String dst, final Long timestamp, TransferCanceler canceler) throws IOException {
		
		// Same flow as the file-based upload, but the caller owns inputStream: it is wrapped,
		// never closed here, and fileName is used only for progress and error reporting.
		HttpPut resource = new HttpPut(generateURL(dst));
        final NotifierHttpPutEntity notifier =
                new NotifierHttpPutEntity(new BufferedInputStream(inputStream), fileName,
                        timestamp);
        notifier.setOnProgressUpdate(new ProgressUpdateListener() {
            @Override
            public void onProgressUpdate(long percentage, String etag) {
                if (mProgressChangeListener != null)
                    mProgressChangeListener.onProgressUpdate(percentage, etag);
            }
        });

        canceler.setCancelListener(new Cancelable() {
            @Override
            public void onCancel() {
                notifier.stop();
            }
        });

        resource.setEntity(notifier);
        HttpResponse response = executeWrapper(resource, true);

        StatusLine statusLine = response.getStatusLine();
        if (!WebdavUtil.isGoodResponse(statusLine.getStatusCode())) {
            resource.abort();
            throw new WebdavException("Failed to move from source: " + fileName + " to"
                    + " destination: " + dst, fileName, statusLine.getStatusCode(), statusLine
                    .getReasonPhrase());
        }
        if (mProgressChangeListener != null)
            mProgressChangeListener.onProgressFinish(HttpStatus.SC_OK, fileName);
        HttpEntity entity = response.getEntity();
        if (entity != null)
            return EntityUtils.toString(entity);
        return null;
	}
	
	//文件下载
	public String doGet(String webdavPath, String localPath, long fsize,  TransferCanceler canceler) 
			throws IOException, IllegalStateException {
		// Delegates with a fixed default unique string.
		return doGet(webdavPath, localPath, fsize, canceler, "4fda6a2043824");
	}
	
	//文件下载
	public String doGet(String webdavPath, String localPath, long fsize,  TransferCanceler canceler, String uniqueString) 
			throws IOException, IllegalStateException {
		// the download itself is handed over to the download service
		File f = new File(localPath);
		// Splits the local target into directory and file name, which the download service takes
		// as separate arguments.
		String path = f.getParent();
		String name = f.getName();
		// The trailing "?" is part of the task URL; doDeleteTransferTask builds the same URL from
		// the same inputs so both refer to the same task.
		String url = generateURL(webdavPath) + "?";
		
		// The value is wrapped in double quotes, e.g. abc becomes "abc" with the quote characters
		// included.
		uniqueString = "\""+ uniqueString + "\"";
		// Null when no credentials were set, so the task is queued without an Authorization value.
		String authString = getAuthorization();
		Context context = App.getContext();
		
		// A non-empty partial file such as a.mp4.sydownload next to a.mp4 means an earlier
		// download stopped part way, so the task is resumed instead of being added again.
		File temp = new File(f.getAbsoluteFile() + ".sydownload");
		if ( temp.exists() && temp.length() > 0) {    //resume task
			DownloadServiceIntentUtils.resumeTask(context, url, path, name);
		} else {
			DownloadServiceIntentUtils.addWebDavTask(context, name, url, path, uniqueString, authString);
		}
		// Returns "" as soon as the task is queued; fsize and canceler are not used by this
		// method.
		return "";
	}

	/**
	 * Removes the download-service task matching the URL, directory and name that doGet would
	 * queue for these paths.
	 */
	public void doDeleteTransferTask(String webdavPath, String localPath) {
		File f = new File(localPath);
		String path = f.getParent();
		String name = f.getName();
		String url = generateURL(webdavPath) + "?";
		
		DownloadServiceIntentUtils.deleteTask(App.getContext(), url, path, name);
	}
	
	public String generateURL(String url) {
		String uri = (mIsHttps)? 
				"https://" + mConnectDSIP :
					"http://" + mConnectDSIP;

			StringTokenizer t = new StringTokenizer(url, "/");
			while (t.hasMoreTokens()) {
				uri += "/" + WebdavUtil.encodeURL(t.nextToken());
			}
			if (url.endsWith("/") && !uri.endsWith("/")) {
				uri += "/";
			}
			return uri;
	}
	
	/**
	 * Puts the credentials in the URL itself: either as user:password@ before the host, or, when
	 * mSupportExternalAuth is set, as a _basic query parameter holding Base64 of "user:password".
	 */
	public String generateSecureURL(String url) {

		// Reads the stored credentials without checking authEnabled.
		Credentials cred = this.mWebdavClient.getCredentials(AuthScope.ANY);
		String user = cred.getUserPrincipal().getName();
		String password = cred.getPassword();

		String cgi = user + ":" + password+"@";

		// https://user:pw@....../path_name
		String uri = (mIsHttps)? 
				"https://" + (mSupportExternalAuth ? "" : cgi) +  mConnectDSIP :
				"http://" + (mSupportExternalAuth ? "" : cgi) + mConnectDSIP;

		StringTokenizer t = new StringTokenizer(url, "/");
		while (t.hasMoreTokens()) {
			uri += "/" + WebdavUtil.encodeURL(t.nextToken());
		}
		if (url.endsWith("/") && !uri.endsWith("/")) {
			uri += "/";
		}
		
		if ( mSupportExternalAuth) {
			// The credentials are moved out of the authority, so cgi is rebuilt without the
			// trailing "@" before encoding.
			cgi = user + ":" + password;
			
			// getBytes uses the platform default charset, so non-ASCII credentials encode
			// according to that charset.
			cgi = new String( Base64.byteArrayToBase64( cgi.getBytes() ));
			
			uri +=  "?_basic="+cgi;
		}
		
		return uri;
	}
	
	/**
	 * Parses a PROPFIND body such as doPropFind returns; any parser exception passes through
	 * unchanged.
	 */
	public static Root parseXML(String result) throws Exception {
        try {
            return new XMLParser().parse(result);
        } catch (Exception e) {
            throw e;
        }
    }
	
	
	
	/**
	 * Produces the same "Basic ..." value that executeWrapper sets as a header, or null when
	 * credentials were not supplied.
	 */
	public String getAuthorization() {
	    if (authEnabled) {
	        Credentials cred = this.mWebdavClient.getCredentials(AuthScope.ANY);
            String user = cred.getUserPrincipal().getName();
            String password = cred.getPassword();
            
            user = user + ":" + password;

            user = new String( Base64.byteArrayToBase64( user.getBytes() ));
            
            return "Basic " + user;
	    }
	    return null;
	}
	

    private HttpResponse executeWrapper(HttpRequestBase resource) throws IOException {
        return executeWrapper(resource, false);
    }

    /**
     * Sets the Authorization header on every request when auth is enabled, rather than waiting for
     * a server challenge. With isPut set, a new client built from the default registry sends the
     * request, and only this header carries the credentials.
     */
    private HttpResponse executeWrapper(HttpRequestBase resource, boolean isPut) throws IOException {
        HttpResponse response;
        try {
            if (authEnabled) {
                Credentials cred = this.mWebdavClient.getCredentials(AuthScope.ANY);
                String user = cred.getUserPrincipal().getName();
                String password = cred.getPassword();
                
                user = user + ":" + password;

                user = new String( Base64.byteArrayToBase64( user.getBytes() ));
                resource.setHeader(AUTHORIZATION, "Basic " + user);
            }
            if (isPut) {
                // A new client is created on every such call, so these requests get neither the
                // constructor's registry nor its stored credentials.
                response = getHttpClient().execute(resource);
            } else {
                response = this.mWebdavClient.execute(resource);
            }
        } catch (IOException e) {
            // Aborting on I/O failure releases the connection before the exception is rethrown to
            // the caller.
            resource.abort();
            throw e;
        }

        return response;
    }
    
    
    
	/**
	 * Shared by both upload methods for progress and finish callbacks; null disables reporting.
	 */
	public void setProgressChangeListener(AbsConnectionManager.ProgressChangeListener listener) {
		mProgressChangeListener = listener;
	}

	/**
	 * Closes the content stream of a streaming entity, if there is one,
	 * so that the connection gets released.
	 * 
	 * @param entity
	 */
	public static void consumeQuietly(final HttpEntity entity) {
		if (entity == null) {
			return;
		}
		try {
			// Only streaming entities hold an open stream that ties up the connection; an
			// IOException while closing it is swallowed.
			if ( entity.isStreaming() ) {
				InputStream instream = entity.getContent();
				if ( instream != null ) {
					instream.close();
				}
			}
		} catch (IOException ignore) {
			// ignore
		}
	}
}
