/*
 * Performs GET requests through OkHttp behind the WebConnection interface. openConnection must run
 * first. It builds the client for the user's address with a network interceptor that records the
 * peer IP. It also re-encodes the URL path, prepares the request builder and adds stored cookies
 * when the client has no cookie jar. Header setters take effect only between openConnection and
 * connect. connect executes the request synchronously, stores any Set-Cookie headers and rejects
 * non-success codes. After that, the stream and reader getters read the body, and disconnect
 * cancels the call and closes the response.
 */
package com.zalvono.sylibx.sydownloadmanager.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.zalvono.sylibx.sydownloadmanager.SyDownloadManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpWebConnection implements WebConnection {

    private static final String COOKIE              = "Cookie";
    private static final String SET_COOKIE          = "Set-Cookie";
    /**
     * Passed to DownloadClientFactory.resolve to choose the client for this connection.
     */
    private final String userInputAddress;
    private URL                 url;
    private Request.Builder     requestBuilder;
    private OkHttpClient        client;
    private Call                call;
    private Response            response;
    private final CookieManager cookieMgr;
    /**
     * Written by the network interceptor during connect and read through getPeerAddress; it stays
     * null until a connection is made.
     */
    private volatile String     peerAddress;


    public OkHttpWebConnection(Context context, String userInputAddress) {
        this.cookieMgr = CookieManager.getInstance(context);
        this.userInputAddress = userInputAddress;
    }

    @Override
    public void openConnection(URL url, String method) throws IOException {
        // Any method other than GET, compared case-insensitively, is rejected before any state is
        // set.
        if (!"GET".equalsIgnoreCase(method)) {
            throw new UnsupportedOperationException("OkHttpWebConnection only supports GET");
        }

        // resolve client with user's address
        final OkHttpClient defaultClient =
                DownloadClientFactory.resolve(SyDownloadManager.config.getHttpClientProvider(),
                        userInputAddress);

        // add interceptor to get peerAddress
        client = defaultClient.newBuilder().addNetworkInterceptor(chain -> {
            // When there is no connection, the field keeps its earlier value; with redirects, each
            // hop passes through here, so the last hop's address wins.
            InetAddress peerAddress = null;
            if (chain.connection() != null) {
                peerAddress = chain.connection().socket().getInetAddress();
            }
            if (peerAddress != null) {
                OkHttpWebConnection.this.peerAddress = peerAddress.getHostAddress();
            }
            return chain.proceed(chain.request());
        }).build();

        // encode the url path
        this.url = new URL(url.getProtocol(), url.getHost(), url.getPort(),
                Uri.encode(url.getFile(), "@#&=*+-_.,:!?()/~'%"));

        // fill httpUrl and get method
        requestBuilder = new Request.Builder().url(this.url).get();

        // insert stored cookie to header if the client has no cookie jar
        if (client.cookieJar() == CookieJar.NO_COOKIES) {
            String cookieHeader = cookieMgr.getCookieHeader(this.url);
            if (!TextUtils.isEmpty(cookieHeader)) {
                requestBuilder.header(COOKIE, cookieHeader);
            }
        }
    }

    @Override
    public void add(Builder builder) {
        // only supports GET
        throw new UnsupportedOperationException("OkHttpWebConnection only supports GET");
    }

    @Override
    public void connect() throws IOException {
        // execute blocks until the response headers arrive; requestBuilder and client exist only
        // after openConnection.
        call = client.newCall(requestBuilder.build());
        response = call.execute();

        // collect cookie
        cookieMgr.storeCookies(response.request().url().host(), response.headers(SET_COOKIE));

        // check response code
        checkResponseCode();
    }

    private void checkResponseCode() throws IOException {
        int responseCode = response.code();
        // A 404 becomes FileNotFoundException, and any other code of 300 or more becomes
        // IOException; codes below 300 pass.
        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new FileNotFoundException(url.toString());
        }
        if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
            throw new IOException("HTTP " + responseCode + " " + url);
        }
    }

    @Override
    public JsonReader getInputReader() throws IOException {
        final InputStream inputStream = getInputStream();
        return (inputStream == null) ? null : new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (response == null)
            return null;
        // The status is checked again on every read, so a failed response never hands out its
        // body.
        checkResponseCode();
        final ResponseBody body = response.body();
        return body != null ? body.byteStream() : null;
    }

    @Override
    public StringBuffer getInputStringBuffer() throws IOException {

        InputStream inputStream = this.getInputStream();
        if (inputStream == null)
            return null;

        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuffer buffer = new StringBuffer();
        try {
            String line = null;
            // readLine drops line terminators, so lines are joined without separators. An
            // OutOfMemoryError returns null, the same result as no body.
            while ((line = rd.readLine()) != null) {
                buffer.append(line);
            }
        } catch (OutOfMemoryError err) {
            buffer = null;
        }
        rd.close();

        return buffer;
    }

    @Override
    public void addRequestProperty(String field, String value) {
        // A null value is ignored. addHeader appends another header, whereas setRequestProperty
        // replaces it, or removes it when the value is null.
        if (requestBuilder == null || value == null)
            return;
        requestBuilder.addHeader(field, value);
    }

    @Override
    public void setRequestProperty(String field, String value) {
        if (requestBuilder == null)
            return;

        if (value == null)
            requestBuilder.removeHeader(field);
        else
            requestBuilder.header(field, value);
    }

    @Override
    public int getContentLength() {
        if (response == null || response.body() == null) {
            return -1;
        } else {
            final long contentLength = response.body().contentLength();
            // contentLength is -1 when the length is unknown; sizes beyond the int range, such as
            // 3 GB, also give -1.
            return (contentLength <= Integer.MAX_VALUE) ? (int) contentLength : -1;
        }
    }

    @Override
    public void setKeepAlive(boolean keepAlive) {
        // do nothing
    }

    public String getPeerAddress() {
        return peerAddress;
    }

    @Override
    public int getRespCode() {
        return (response == null) ? -1 : response.code();
    }

    @Override
    public void verifyCertificate() {
        // do nothing
    }

    @Override
    public void disconnect() {
        // Either field may still be null if connect has not run, so each one is checked before
        // use.
        if (call != null)
            call.cancel();
        if (response != null)
            response.close();
    }

    @Override
    public URLConnection getURLConnection() {
        // No java.net URLConnection backs this class, so null is returned.
        return null;
    }
}
