package com.zalvono.lib.util;

import android.content.Context;

import java.net.URLConnection;
import java.util.Locale;

/**
 * MIME type of a file by its name's extension: the platform's table first, then the JDK's.
 */
public class MimeTypeMap {

    private static MimeTypeMap sInstance;

    private MimeTypeMap() {
    }

    public static synchronized MimeTypeMap getSingleton(Context context) {
        if (sInstance == null) {
            sInstance = new MimeTypeMap();
        }
        return sInstance;
    }

    /**
     * @return the type, or null when the name has no extension or the extension is unknown
     */
    public String getMIMETypeByFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName("f." + extension);
        }
        return type;
    }
}
