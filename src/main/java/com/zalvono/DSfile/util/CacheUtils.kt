/*
 * Measures and empties the app's cache, covering the internal cache directory and the external
 * one. The external cache is used only when it exists and is writable, otherwise it counts as
 * absent. Sizing walks the directory tree and adds up file sizes. Clearing deletes each entry
 * inside a cache directory but keeps the directory itself.
 */
package com.zalvono.DSfile.util

import android.content.Context
import com.zalvono.DSfile.provider.ObjectProvider
import java.io.File

object CacheUtils {
    @JvmStatic
    fun getCacheSize(context: Context): Long {
        val externalCache = getExternalCacheDir(context)
        val internalCache = context.cacheDir
        return doGetSize(externalCache) + doGetSize(internalCache)
    }

    private fun doGetSize(cacheDir: File?): Long {
        return if (cacheDir != null && cacheDir.exists()) {
            getDirectorySize(cacheDir)
        } else {
            0
        }
    }

    @JvmStatic
    fun clearCache(context: Context) {
        doClear(getExternalCacheDir(context))
        doClear(context.cacheDir)
    }

    private fun doClear(cacheDir: File?) {
        if (cacheDir != null && cacheDir.exists()) {
            clearDirectory(cacheDir)
        }
    }

    private fun clearDirectory(directory: File) {
        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        val files = directory.listFiles() ?: return
        for (file in files) {
            // Each top-level entry is deleted with its contents, so the cache root itself stays.
            FileUtil.deleteFileRecursively(file)
        }
    }

    private fun getDirectorySize(directory: File): Long {
        var size = 0L
        val files = directory.listFiles() ?: return 0L
        for (file in files) {
            if (file.isDirectory) {
                size += getDirectorySize(file)
            } else {
                // On a freshly opened stream, available() gives the file's readable byte count as
                // an Int, which is used as its size.
                ObjectProvider.provideFileInputStream(file).use { fis ->
                    size += fis.available()
                }
            }
        }

        return size
    }

    @JvmStatic
    fun getExternalCacheDir(context: Context): File? {
        val cacheDir = context.externalCacheDir ?: return null

        // An unwritable external cache is reported as null, so both sizing and clearing skip it.
        return if (!cacheDir.canWrite()) {
            null
        } else cacheDir
    }
}
