package com.zalvono.lib.net;

import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * A picture to show: its link (or local path), its size, the schemes to fetch it with, and
 * whether a cached copy must be fetched again.
 */
public class NetImageItem {

    private final String mPath;
    private final long mSize;
    private final SchemeRegistry mSchemeRegistry;
    private final boolean mCleanCache;

    public NetImageItem(String path, long size, SchemeRegistry schemeRegistry, boolean cleanCache) {
        mPath = path;
        mSize = size;
        mSchemeRegistry = schemeRegistry;
        mCleanCache = cleanCache;
    }

    public String getPath() {
        return mPath;
    }

    public long getSize() {
        return mSize;
    }

    public SchemeRegistry getSchemeRegistry() {
        return mSchemeRegistry;
    }

    public boolean isCleanCache() {
        return mCleanCache;
    }
}
