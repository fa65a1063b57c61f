/*
 * Caches folder listings in two places: an LruCache of parsed RemoteList objects and cache files
 * under a base folder. Each file is named from getMd5Hash of the path plus ".cache". Every path
 * passes through FileUtil.getPathWithoutSlashSuffix before use, so memory keys and file names
 * agree. One instance serves the main session, and a second under a PB subfolder serves photo
 * backup.
 */
package com.zalvono.DSfile;

import android.util.LruCache;

import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.lib.manager.CacheFileManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CacheManager extends CacheFileManager {
    private final static int MEMORY_CACHE_SIZE = 10 * 1024 * 1024;
    private static CacheManager sInstance;
    private static CacheManager sPBInstance;

    private final LruCache<String, RemoteList> mMemCache = new LruCache<>(MEMORY_CACHE_SIZE);
    /**
     * putMemCache stamps each entry here with the current time, keyed like the memory cache.
     */
    private final Map<String, Date> mLastRefreshDate = new HashMap<>();

    private CacheManager(File file) {
        super(file);
    }

    /**
     * Main cache rooted at the app's private files directory, created once under a class lock.
     */
    public static CacheManager getInstance() {
        if (sInstance == null) {
            synchronized (CacheManager.class) {
                if (sInstance == null) {
                    sInstance = new CacheManager(App.getContext().getFilesDir());
                }
            }
        }
        return sInstance;
    }

    /**
     * Photo-backup cache in a PB subfolder of the files directory, which is created if absent.
     */
    public static CacheManager getPBInstance() {
        if (sPBInstance == null) {
            synchronized (CacheManager.class) {
                if (sPBInstance == null) {
                    File baseFile = new File(App.getContext().getFilesDir() + "/PB");
                    if (!baseFile.exists()) {
                        baseFile.mkdirs();
                    }
                    sPBInstance = new CacheManager(baseFile);
                }
            }
        }
        return sPBInstance;
    }

    @Override
    public String getFileRealPath(String fileName) {
        // Example: base folder followed by "<hash>.cache", with the hash taken from the normalised
        // path.
        return getBaseFolderName() + encodeFilePath(fileName);
    }

    @Override
    protected String encodeFilePath(String filePath) {
        String fileName = FileUtil.getPathWithoutSlashSuffix(filePath);
        return getMd5Hash(fileName) + ".cache";
    }

    /**
     * Paths never stored report the current time.
     */
    public Date getLastRefreshDate(String filePath) {
        return  mLastRefreshDate.getOrDefault(filePath, new Date());
    }

    public RemoteList getMemCache(String filePath) {
        return mMemCache.get(FileUtil.getPathWithoutSlashSuffix(filePath));
    }

    public void putMemCache(String filePath, RemoteList resourceItem) {
        String fileName = FileUtil.getPathWithoutSlashSuffix(filePath);
        mMemCache.put(fileName, resourceItem);
        mLastRefreshDate.put(fileName, new Date());
    }

    /**
     * Drops both the memory entry and the cache file for the path.
     */
    public void removeCache(String filePath) {
        String fileName = FileUtil.getPathWithoutSlashSuffix(filePath);
        mMemCache.remove(fileName);
        removeFile(fileName);
    }

    public void clearCache() {
        mMemCache.evictAll();
        clearFiles();
    }
}
