/*
 * Request object for the WebDAV MOVE method, aimed at the source URI with the target in the
 * Destination header and an optional Overwrite header chosen from the mode.
 */
package com.zalvono.DSfile.webdav.util;

import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.DSfile.webdav.WebdavException;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpMove extends HttpEntityEnclosingRequestBase {

    public HttpMove(String sourceUri, String destUri, OverWriteMode overwrite)
                    throws WebdavException {

        // OVERWRITE sends "T" and SKIP sends "F"; any other mode leaves the Overwrite header out
        // entirely.
        switch (overwrite) {
            case OVERWRITE:
                setHeader("Overwrite", "T");
                break;
            case SKIP:
                setHeader("Overwrite", "F");
                break;
            default:
                break;
        }

        setHeader("Destination", destUri);
        // URI.create throws IllegalArgumentException on a malformed source string.
        setURI(URI.create(sourceUri));

        if (sourceUri.endsWith("/") && (!destUri.endsWith("/"))) {
            String dirDestUri = destUri + "/";
        }
    }

    @Override
    public String getMethod() {
        return "MOVE";
    }
}
