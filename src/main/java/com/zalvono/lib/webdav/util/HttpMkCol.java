/*
 * Builds a WebDAV MKCOL request that creates a collection at the given URL.
 */
package com.zalvono.lib.webdav.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpMkCol extends HttpEntityEnclosingRequestBase 
{
	public HttpMkCol(String a_url)
	{
		// URI.create throws IllegalArgumentException on a malformed URL.
		setURI(URI.create(a_url));
	}

	@Override
	public String getMethod() {
		return "MKCOL";
	}


}
