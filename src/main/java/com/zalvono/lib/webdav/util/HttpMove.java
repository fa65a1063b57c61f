/*
 * Builds a WebDAV MOVE request for Apache HttpClient: the source string becomes the request URI,
 * the destination goes in the Destination header, and the overwrite mode sets the Overwrite
 * header.
 */
package com.zalvono.lib.webdav.util;

import com.zalvono.DSfile.Common;
import com.zalvono.lib.webdav.WebdavException;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpMove extends HttpEntityEnclosingRequestBase 
{
	public HttpMove(String a_source, String a_dest, Common.OverWriteMode a_mode) throws WebdavException
	{
		switch(a_mode){
		case OVERWRITE:
        	setHeader("Overwrite", "T");
            break;
        case SKIP:
        	setHeader("Overwrite", "F");
            break;
		// Any other mode sends no Overwrite header.
		default:
			break;
        }
		setHeader("Destination", a_dest);
		setURI(URI.create(a_source));
		
		boolean b1, b2;
		b1 = a_source.endsWith("/");
		b2 = a_dest.endsWith("/");
		// A source with a trailing slash passes it on to the destination, so "/a/" to "/b" sends
		// "/b/"; setHeader replaces the earlier Destination value.
		if(b1 && !b2)
		{
			a_dest += "/";
			setHeader("Destination", a_dest);
		}
	}

	@Override
	public String getMethod() {
		return "MOVE";
	}


}
