package com.zalvono.sylibx.sydownloadmanager.net;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Builds a request body from key-value pairs and writes it to a connection, see MultipartBuilder.
 */
public interface Builder {

    Builder putKeyValuePair(String key, String value);

    /**
     * Writes the body to the connection's output stream and sets the headers it needs.
     */
    void write(URLConnection connection) throws IOException;
}
