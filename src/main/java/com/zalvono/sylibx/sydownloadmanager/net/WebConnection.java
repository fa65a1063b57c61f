package com.zalvono.sylibx.sydownloadmanager.net;

import android.accounts.NetworkErrorException;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;

/**
 * One HTTP exchange of a download: openConnection, then request properties, connect, and reading
 * the response; disconnect releases it. See OkHttpWebConnection.
 */
public interface WebConnection {

    /**
     * Prepares a request for url with the given method; nothing is sent yet.
     */
    void openConnection(URL url, String method) throws IOException, NetworkErrorException;

    /**
     * Adds a request body built by the builder.
     */
    void add(Builder builder) throws IOException;

    /**
     * Sends the request and reads the response headers.
     */
    void connect() throws IOException;

    JsonReader getInputReader() throws IOException;

    InputStream getInputStream() throws IOException;

    StringBuffer getInputStringBuffer() throws IOException;

    /**
     * Adds a header value, keeping earlier values of the same field.
     */
    void addRequestProperty(String field, String value);

    /**
     * Replaces all values of a header field.
     */
    void setRequestProperty(String field, String value);

    /**
     * The response body length in bytes, or -1 when unknown.
     */
    int getContentLength();

    void setKeepAlive(boolean keepAlive);

    /**
     * The HTTP status code of the response, or -1 when there is no response yet.
     */
    int getRespCode() throws IOException;

    /**
     * Checks the server certificate of the connection.
     */
    void verifyCertificate() throws CertificateException;

    void disconnect();

    /**
     * The URLConnection behind this connection, or null when none backs it.
     */
    URLConnection getURLConnection();
}
