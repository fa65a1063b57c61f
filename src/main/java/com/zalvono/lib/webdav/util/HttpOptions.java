/*
 * Builds an HTTP OPTIONS request aimed at the given URL.
 */
package com.zalvono.lib.webdav.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpOptions extends HttpEntityEnclosingRequestBase 
{
	public HttpOptions(String a_url)
	{
		setURI(URI.create(a_url));
	}

	@Override
	public String getMethod() {
		return "OPTIONS";
	}


}
