// Stand-in for the maker's ui3 library: FileInfoHelper, which picks the icon of a file from the
// extension of its name. The icons are the fileinfo_icon_* drawables of this project.
package com.zalvono.sylib.ui3.util;

import android.content.Context;

import com.zalvono.DSfile.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileInfoHelper {
    private static volatile FileInfoHelper sInstance;

    private final Map<String, Integer> mIconByExt = new HashMap<>();

    private FileInfoHelper(Context context) {
        put(R.drawable.fileinfo_icon_image, "jpg", "jpeg", "jpe", "png", "gif", "bmp", "tif", "tiff",
                "webp", "heic", "heif", "svg", "ico", "arw", "srf", "sr2", "dcr", "k25", "kdc",
                "cr2", "crw", "nef", "mrw", "ptx", "pef", "raf", "3fr", "erf", "mef", "mos",
                "orf", "rw2", "dng", "x3f", "raw");
        put(R.drawable.fileinfo_icon_video, "mp4", "m4v", "mkv", "avi", "mov", "wmv", "flv", "webm",
                "3gp", "3g2", "mpg", "mpeg", "ts", "m2ts", "mts", "vob", "rm", "rmvb", "asf");
        put(R.drawable.fileinfo_icon_audio, "mp3", "m4a", "aac", "wav", "flac", "ogg", "oga", "wma",
                "aif", "aiff", "ape", "mid", "midi", "opus", "amr");
        put(R.drawable.fileinfo_icon_pdf, "pdf");
        put(R.drawable.fileinfo_icon_archive, "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "tbz",
                "xz", "txz", "lzma", "cab", "iso");
        put(R.drawable.fileinfo_icon_document, "txt", "log", "md", "csv", "rtf", "doc", "docx",
                "odt", "xls", "xlsx", "ods", "ppt", "pptx", "odp", "htm", "html", "xml", "json",
                "pages", "numbers", "key");
    }

    private void put(int resId, String... exts) {
        for (String ext : exts) {
            mIconByExt.put(ext, resId);
        }
    }

    public static void initInstance(Context context) {
        if (sInstance == null) {
            synchronized (FileInfoHelper.class) {
                if (sInstance == null) {
                    sInstance = new FileInfoHelper(context);
                }
            }
        }
    }

    /** Throws IllegalStateException until initInstance has run. */
    public static FileInfoHelper getInstance() {
        FileInfoHelper helper = sInstance;
        if (helper == null) {
            throw new IllegalStateException("FileInfoHelper.initInstance() was not called");
        }
        return helper;
    }

    /** A name without a known extension gets the generic file icon. */
    public int getIconResIdByFileName(String name) {
        if (name != null) {
            int slash = name.lastIndexOf('/');
            String last = slash >= 0 ? name.substring(slash + 1) : name;
            int dot = last.lastIndexOf('.');
            if (dot >= 0 && dot < last.length() - 1) {
                Integer res = mIconByExt.get(last.substring(dot + 1).toLowerCase(Locale.ROOT));
                if (res != null) {
                    return res;
                }
            }
        }
        return R.drawable.fileinfo_icon_other;
    }

    /** The MIME type for the extension of a file name; a name without a known one gives "application/octet-stream". */
    public String getMimeTypeByFileName(String name) {
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && dot < name.length() - 1) {
                String mime = android.webkit.MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
                if (mime != null) {
                    return mime;
                }
            }
        }
        return "application/octet-stream";
    }
}
