/*
 * Request object that sends the MKCOL method to the given URL, parsed by URI.create.
 */
package com.zalvono.DSfile.webdav.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpMkCol extends HttpEntityEnclosingRequestBase {

    public HttpMkCol(String URL){
        setURI(URI.create(URL));
    }

    @Override
    public String getMethod() {
        return "MKCOL";
    }
}
