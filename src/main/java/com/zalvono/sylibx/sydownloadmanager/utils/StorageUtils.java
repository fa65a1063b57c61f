/*
 * Storage helpers used around downloads: external-storage state checks, free space via StatFs,
 * directory creation and recursive deletion through SynoFile. TEMP_SUFFIX is the suffix
 * DownloadTask adds to partial files, and the two-argument delete removes both the final file and
 * its partial counterpart.
 */
package com.zalvono.sylibx.sydownloadmanager.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.zalvono.sylibx.synofile.SynoFile;

import java.io.IOException;

public class StorageUtils {
    public static final String TEMP_SUFFIX = ".sydownload";
    /**
     * 10 MiB, which is 10,485,760 bytes.
     */
    private static final long LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024;

    public static boolean isSdCardWritable() {
        String sdCardStatus = Environment.getExternalStorageState();
        return sdCardStatus.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes are available blocks times block size. Returns 0 when StatFs throws, so callers
     * see no space.
     */
    public static long getAvailableStorage(String path) {

        try {
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Returns false when free space is below 10 MiB, including when the lookup failed and returned
     * 0.
     */
    public static boolean checkAvailStorage(String dirPath) {
        boolean isAvailable = true;
        long avail = getAvailableStorage(dirPath);
        if (avail < LOW_STORAGE_THRESHOLD) {
            isAvailable = false;
        }
        return isAvailable;
    }

    public static boolean isSdCardPresent() {
        String sdCardStatus = Environment.getExternalStorageState();
        return sdCardStatus.equals(Environment.MEDIA_MOUNTED);
    }

    public static void mkdir(String path) throws IOException {
        SynoFile dir = new SynoFile(path);

        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
    }

    public static boolean delete(String folderPath, String fileName) {
        // Both deletions are always attempted. The result is true only if both succeed, so a
        // missing temp file gives false.
        boolean ok = delete(new SynoFile(folderPath + '/' + fileName));

        ok &= delete(new SynoFile(folderPath + '/' + fileName + TEMP_SUFFIX));
        return ok;
    }

    public static boolean delete(String filePath) {
        return delete(new SynoFile(filePath));
    }

    /**
     * Returns false for a missing file. A directory's children are deleted depth-first before the
     * directory itself, and one failed child makes the result false without stopping the walk. An
     * entry that is neither a file nor a directory returns true.
     */
    public static boolean delete(SynoFile file) {
        boolean ok = true;

        if (!file.exists()) return false;

        if (file.isDirectory()) {
            for (SynoFile childFile : file.listFiles()) {
                ok &= delete(childFile);
            }

            ok &= file.delete();
        } else if (file.isFile()) {
            ok = file.delete();
        }

        if (!ok) {
            Log.e(null, "file delete failed");
        }

        return ok;
    }
}
