package com.zalvono.lib.manager;

import com.zalvono.lib.util.Utilities;

import java.io.File;

/**
 * Files of cached server replies, one per server path, kept in a "file_cache" folder under the
 * base folder given. Subclasses choose the file name of a path (encodeFilePath).
 */
public class CacheFileManager {

    /** CACHE_MODE may answer from the cache; FORCE_MODE always asks the server. */
    public enum EnumMode {
        CACHE_MODE,
        FORCE_MODE
    }

    private static final String CACHE_FOLDER = "file_cache";

    private final File mBaseFolder;

    public CacheFileManager(File baseFolder) {
        mBaseFolder = new File(baseFolder, CACHE_FOLDER);
        if (!mBaseFolder.exists()) {
            mBaseFolder.mkdirs();
        }
    }

    /** The cache folder's path, ending with "/". */
    public String getBaseFolderName() {
        if (!mBaseFolder.exists()) {
            mBaseFolder.mkdirs();
        }
        return mBaseFolder.getAbsolutePath() + "/";
    }

    /** The cache file's path for a server path. */
    public String getFileRealPath(String fileName) {
        return getBaseFolderName() + encodeFilePath(fileName);
    }

    /** The cache file's name for a server path; by default the path's MD5. */
    protected String encodeFilePath(String filePath) {
        return getMd5Hash(filePath);
    }

    protected String getMd5Hash(String text) {
        return Utilities.getMd5Hash(text);
    }

    /** Deletes the cache file of a server path. */
    public void removeFile(String fileName) {
        File file = new File(getFileRealPath(fileName));
        if (file.exists()) {
            file.delete();
        }
    }

    /** Deletes every cache file. */
    public void clearFiles() {
        File[] files = mBaseFolder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
