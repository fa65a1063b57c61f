package com.zalvono.DSfile;

import com.zalvono.lib.webdav.FakeSocketFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ConnectionManager {
    /** Query CGI settings **/    
    // the time to wait for establishing connections timed out    
    private static final int CONNECTION_TIMEOUT = 155000; //ms
    // the time to wait for the response data timed out when data has been sent out already    
    private static final int SOCKET_TIMEOUT = 155000; //ms 
    // the IP of DiskStation, just a placeholder
    private static final String IP = "[__IP__]";
    // the names and values of the POST parameters
    private static final String ACTION = "action";
    private static final String INDEX = "index";
    private static final String CLEAR_ALL = "clearall";
    private static final String YES = "yes";
    private static final String USERNAME = "user";    
    private static final String ACTION_CLEAR = "clear";
    private static final String ACTION_CANCEL = "cancel";
    private static final String ACTION_QUERY = "query";    
    private static final String ACTION_VERSION = "version";
    
    // get the http client with the settings of timeout 
    public static DefaultHttpClient getHttpClient() {
        HttpParams httpParameters = new BasicHttpParams(); 	
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		
        // http scheme
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 5005));

        // https scheme
        schemeRegistry.register(new Scheme("https", new FakeSocketFactory(), 5006));
	
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);		
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParameters); 
        return httpClient;
    }
    
    public static String doCancelRemoteTask(String remoteId) throws Exception {
        // get http client
        DefaultHttpClient httpClient = getHttpClient();
        // the address of queryWebdav.cgi using HTTP POST
        String strAddress = getQueryCGIAddress();       
        HttpPost httpPost = new HttpPost(strAddress);
        // the parameters for HTTP POST        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(ACTION, ACTION_CANCEL));
        params.add(new BasicNameValuePair(USERNAME, Common.gAccount));
        params.add(new BasicNameValuePair(INDEX, remoteId));   
        // add the parameters to HTTP POST
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));	
        
        // execute HTTP POST
        String strRet;
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            strRet = EntityUtils.toString(entity);
        } finally {
            // release the connection with HTTP server
            httpClient.getConnectionManager().shutdown();
        }
        
        return strRet;
    }
    
    public static String doClearRemoteTask(boolean blClearAll) throws Exception {
        // get http client
        DefaultHttpClient httpClient = getHttpClient();        
        // the address of queryWebdav.cgi using HTTP POST
        String strAddress = getQueryCGIAddress();      
        HttpPost httpPost = new HttpPost(strAddress);
        // the parameters for HTTP POST        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(ACTION, ACTION_CLEAR));
        params.add(new BasicNameValuePair(USERNAME, Common.gAccount));
        params.add(new BasicNameValuePair(CLEAR_ALL, blClearAll ? YES : ""));   
        // add the parameters to HTTP POST
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));	
        
        // execute HTTP POST
        String strRet;
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();

            strRet = EntityUtils.toString(entity);
        } finally {
            // release the connection with HTTP server
            httpClient.getConnectionManager().shutdown();
        }
        
        return strRet;
    }
    
    public static String doEnumRemoteTask(DefaultHttpClient httpClient) throws Exception {
        String strRet = "";
        // the address of queryWebdav.cgi using HTTP POST
        String strAddress = getQueryCGIAddress(); 
        HttpPost httpPost = new HttpPost(strAddress);
        
        // the parameters for HTTP POST
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(ACTION, ACTION_QUERY));
        params.add(new BasicNameValuePair(USERNAME, Common.gAccount)); 
        // add the parameters to HTTP POST
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));	
        
        // execute HTTP POST
        HttpResponse httpResponse = httpClient.execute(httpPost);	
        if (401 != httpResponse.getStatusLine().getStatusCode()) {
            HttpEntity entity = httpResponse.getEntity();
            strRet = EntityUtils.toString(entity, "UTF-8"); 
        }
        return strRet;
    }
    
    // query the version of the server CGI
    public static String doGetVersion() throws Exception {
        // get http client
        DefaultHttpClient httpClient = getHttpClient();            	
        // the address of queryWebdav.cgi using HTTP POST
        String strAddress = getQueryCGIAddress();
        
        HttpPost httpPost = new HttpPost(strAddress);
        
        // the parameters for HTTP POST        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(ACTION, ACTION_VERSION)); 
        // add the parameters to HTTP POST
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));	
        
        // execute HTTP POST
        String strRet;
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();

            strRet = EntityUtils.toString(entity, "UTF-8");
        } finally {
            // release the connection with HTTP server
            httpClient.getConnectionManager().shutdown();
        }
        
        return strRet;
    }   
    
    private static String getQueryCGIAddress () {
        // the address of queryWebdav.cgi using HTTP POST
        String strAddress;
        String strHttpPrefix;
        
        strHttpPrefix = Common.gUseHttps ? "https" : "http";
        strAddress = strHttpPrefix + "://[__IP__]/~DSFile/queryWebdav.cgi".replace(IP, Common.gDSIP);
        return strAddress;  
    }
    
    public static String getQueryCGIAddress(String address) {
        // the address of queryWebdav.cgi using HTTP POST
        String strAddress;
        String strHttpPrefix;
        
        strHttpPrefix = Common.gUseHttps ? "https" : "http";
        strAddress = strHttpPrefix + "://[__IP__]/~DSFile/queryWebdav.cgi".replace(IP, address);
        return strAddress;  
    }
}
