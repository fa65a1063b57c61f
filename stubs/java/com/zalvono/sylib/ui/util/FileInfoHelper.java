// Stand-in for the maker's older ui library: FileInfoHelper, which gives the MIME type of a file
// from the extension of its name (through Android's MimeTypeMap).
package com.zalvono.sylib.ui.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FileInfoHelper {
    private static final FileInfoHelper sInstance = new FileInfoHelper();

    private FileInfoHelper() {
    }

    public static FileInfoHelper getInstance() {
        return sInstance;
    }

    /** A name without a known extension gives "application/octet-stream". */
    public String getMimeTypeByFileName(String name) {
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && dot < name.length() - 1) {
                String mime = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
                if (mime != null) {
                    return mime;
                }
            }
        }
        return "application/octet-stream";
    }
}
