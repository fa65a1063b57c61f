/*
 * Request object that sends the OPTIONS method to the given URL, parsed by URI.create.
 */
package com.zalvono.DSfile.webdav.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpOptions extends HttpEntityEnclosingRequestBase {

    public HttpOptions(String URL){
        setURI(URI.create(URL));
    }

    @Override
    public String getMethod() {
        return "OPTIONS";
    }
}
