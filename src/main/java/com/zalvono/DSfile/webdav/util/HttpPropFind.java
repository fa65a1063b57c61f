/*
 * Builds a WebDAV PROPFIND request for the Apache HTTP client, able to carry an XML body, with
 * Depth defaulting to one.
 */
package com.zalvono.DSfile.webdav.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpPropFind extends HttpEntityEnclosingRequestBase {

	public HttpPropFind(String uri) {
		setDepth(1);
		setURI(URI.create(uri));
		setHeader( "Content-Type", "text/xml" );
	}
	
	/**
	 * setHeader replaces the earlier Depth value, so a later call overrides the constructor's
	 * default of 1.
	 */
	public void setDepth(int depth) {
		setHeader("Depth", String.valueOf(depth));
	}
	
	@Override
	public String getMethod() {		
		return "PROPFIND";
	}
}
