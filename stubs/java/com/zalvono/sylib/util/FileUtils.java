// Stand-in for the maker's sylib util library: FileUtils, the file helpers the app calls: a short
// human-readable size, deleting and creating folders (through the synofile stand-in, so storage
// reached through a document-tree grant works too), and whether a file is on a removable volume.
package com.zalvono.sylib.util;

import android.content.Context;
import android.os.Environment;

import com.zalvono.sylibx.synofile.SAFUtils;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

public final class FileUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private FileUtils() {
    }

    /**
     * Size in 1024-based units with at most maxChars significant digits, for example 1536 with 3
     * gives "1.5 KB", 123456789 gives "118 MB" and 512 gives "512 B".
     */
    public static String byteCountToDisplaySize(long size, int maxChars) {
        if (size < 0) {
            size = 0;
        }
        int unit = 0;
        BigDecimal value = BigDecimal.valueOf(size);
        BigDecimal k = BigDecimal.valueOf(1024);
        while (unit < UNITS.length - 1 && value.compareTo(BigDecimal.valueOf(1000)) >= 0) {
            value = value.divide(k, 10, RoundingMode.HALF_UP);
            unit++;
        }
        if (unit == 0) {
            return size + " " + UNITS[0];
        }
        int intDigits = value.setScale(0, RoundingMode.DOWN).toPlainString().length();
        int decimals = Math.max(0, Math.max(1, maxChars) - intDigits);
        BigDecimal rounded = value.setScale(decimals, RoundingMode.HALF_UP);
        String text = rounded.stripTrailingZeros().toPlainString();
        return text + " " + UNITS[unit];
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean deleteFile(Context context, File file) {
        if (file == null) {
            return false;
        }
        return SAFUtils.deleteFile(file);
    }

    /** Creates the folder and any missing parents; false when it exists already or fails. */
    public static boolean mkdir(Context context, File dir) {
        if (dir == null) {
            return false;
        }
        SynoFile file = dir instanceof SynoFile ? (SynoFile) dir : new SynoFile(dir);
        if (file.exists()) {
            return false;
        }
        return file.mkdirs();
    }

    /** True when the file lies on a storage volume other than the primary (built-in) one. */
    public static boolean isOnExtSdCard(Context context, File file) {
        if (file == null) {
            return false;
        }
        String path = file.getAbsolutePath();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (path.equals(primary) || path.startsWith(primary + "/")) {
            return false;
        }
        for (ExternalStorageUtilsV2.StorageInfo info : ExternalStorageUtilsV2.getExternalStorageInfoList(context)) {
            if (!info.isRemovable()) {
                continue;
            }
            String root = info.getStoragePath();
            if (path.equals(root) || path.startsWith(root + "/")) {
                return true;
            }
        }
        return false;
    }
}
