/*
 * Static helpers shared by the app: the local download folder and last browsed folder kept in the
 * DSFILE_PREFERENCE preferences with fallbacks to external storage, local copy and move that
 * report outcomes as HTTP status codes like server operations, cache sizing and clearing,
 * file-type checks, date formatting and multipart boundaries. getLocalFolder feeds
 * getStoreLocation, isLocalFolder and isLocalFolderAccessable, and moveFile falls back to copyFile
 * when a rename fails. The only shared state is the cached home-shortcut flag.
 */
package com.zalvono.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.ResourceItemComparator;

import org.apache.http.HttpStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Utils {
    /**
     * Null until isSupportHomeShortCut first runs, then holds its answer for the life of the
     * process.
     */
    private static Boolean gSupportHomeShortCut = null;

    // multipart stands for 30-40 total length of characters that can only be a collection of US-ASCII
    private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * Builds a boundary of 30 to 40 characters, since nextInt(11) gives 0 to 10, each drawn from
     * the 64 characters in MULTIPART_CHARS.
     */
    public static String generateBoundary() {
        StringBuilder buffer = new StringBuilder();
        Random rand = new Random();
        int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        for (int i = 0; i < count; i++) {
            buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }
        return buffer.toString();
    }

    /**
     * Decodes in two passes: the first reads only the image size, which Common.getScaleFactor
     * turns into a sample size for the maximum width and height, and the second decodes at that
     * size in RGB_565 to save memory. Returns null when memory runs out, after asking for a
     * garbage collection.
     */
    public static Bitmap decodeFile(String imagePath, final int MAX_SIZE_X, final int MAX_SIZE_Y) {
        Bitmap bmp;
        try {
            // find the scale of rate, then decode the bmp
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true; // only get bitmap dimensions
            BitmapFactory.decodeFile(imagePath, opts);

            opts.inSampleSize = Common.getScaleFactor(opts, MAX_SIZE_X, MAX_SIZE_Y);
            // Must be reset, or the second decode would again read only the bounds and return no
            // bitmap.
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            bmp = BitmapFactory.decodeFile(imagePath, opts);
        } catch (OutOfMemoryError err) {
            System.gc();
            bmp = null;
        }
        return bmp;
    }

    /**
     * @return the Temp folder path string. Function will create the folders if missing
     */
    public static String getTempDirectoryPath() {
        // mkdir creates only one level, so dsfile is made before temp; the path is returned
        // whether or not either mkdir succeeded.
        String path = Environment.getExternalStorageDirectory().toString();
        path = path + "/dsfile";
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdir();
        }
        path = path + "/temp";
        File folder1 = new File(path);
        if (!folder1.exists()) {
            folder1.mkdir();
        }
        return path;
    }

    /**
     * @return Use local path + filename (as Local folder) as storage location
     * @throws FileNotFoundException
     */
    public static String getStoreLocation(Activity activity, final String filename) throws FileNotFoundException {
        // The result is the local folder from getLocalFolder joined with the last name of
        // filename, so any folders in filename are dropped.
        String path = getLocalFolder(activity);

        final String name = Utilities.getLastName(filename);
        File cacheDir = new File(path);

        // Throws when the local folder does not exist or is not writable.
        if (!isPathAccessable(path)) {
            throw new FileNotFoundException();
        } else if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        return path + "/" + name;
    }

    /**
     * @return Create Local folder
     * @throws FileNotFoundException
     */
    public static String CreateLocalFolder(Activity activity, String localFolder) throws FileNotFoundException {
        // Creates at most one missing level and returns the given path unchanged.
        File folder = new File(localFolder);
        if (!folder.exists()) {
            folder.mkdir();
        }

        return localFolder;
    }

    /**
     * Put file type to the front of the list before display it to UI
     */
    public static void moveFilesToFront(List<ResourceItem> resList) {
        // Sorts by name, then moves every collection-mode item to the end, so files come first in
        // name order and folders follow in name order.
        Collections.sort(resList, new ResourceItemComparator(FileSortType.NAME));
        List<ResourceItem> dirList = new ArrayList<ResourceItem>();
        Iterator<ResourceItem> it = resList.iterator();
        while(it.hasNext()) {
            ResourceItem item = it.next();
            if (item.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE) {
                dirList.add(item);
                // Removal goes through the iterator so the list can shrink during the loop without
                // a ConcurrentModificationException; the list must be modifiable.
                it.remove();
            }
        }

        for (ResourceItem dir : dirList) {
            resList.add(dir);
        }
    }

    /**
     * @return : Accessable or Not.
     */
    public static boolean isLocalFolderAccessable(Activity activity) {
        String path = getLocalFolder(activity);
        return isPathAccessable(path);
    }

    /**
     * Exact string match against the current local folder, so paths that differ only by a trailing
     * slash count as different.
     */
    public static boolean isLocalFolder(Activity activity, String path) {
        String oriPath = getLocalFolder(activity);

        return oriPath.compareTo(path) == 0;
    }

    /**
     * @param path The location need to be storage.
     * @return : Accessable or Not.
     */
    public static boolean isPathAccessable(String path) {
        boolean result = false;

        if (null != path) {
            File dir = new File(path);
            if (dir.exists() && dir.canWrite()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Uses the default locale's short date and short time style; parseDateTime reads the same
     * style, so a formatted value parses back only to the minute, losing seconds.
     */
    public static String formatDateTime(long milliseconds) {
        DateFormat dfGenerator = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        return dfGenerator.format(milliseconds);
    }

    public static String formatDateTime(Date date) {
        DateFormat dfGenerator = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        return dfGenerator.format(date);
    }

    public static Date parseDateTime(String date) throws ParseException {
        DateFormat dfGenerator = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        return dfGenerator.parse(date);
    }

    /**
     * @return: True: index with audio. False: Direct download.
     */
    public static boolean isAudioContent(boolean isStreaming, String src) {
        // Over HTTPS, audio counts only when HTTPS streaming is also supported.
        AbsConnectionManager conMgr = AbsConnectionManager.getInstance();

        if (conMgr.isHttps()) {
            return (Utilities.isSupportHttpsStreaming() && Utilities.isAudio(isStreaming, src));
        } else {
            return Utilities.isAudio(isStreaming, src);
        }
    }

    /**
     * Takes the last name of src, drops a query after a '?' that is not its first character and
     * URL-decodes the rest, e.g. a last name of song%20one.mp3?x=1 becomes song one.mp3.
     */
    public static String getNameFromURL(String src) {
        String name = Utilities.getLastName(src);
        int pos = name.indexOf("?");
        if (0 < pos) {
            name = name.substring(0, pos);
        }

        return URLDecoder.decode(name);
    }

    /**
     * True for pictures and HTML files, false for PDFs and everything else.
     */
    public static boolean isSpecialContent(String src) {
        boolean result = true;

        if (!Utilities.isPicture(src)) {
            if (Utilities.isPDF(src)) {
                result = false;
            }
            else if (!isHtmlFile(src)) {
                result = false;
            }
        }

        return result;
    }

    public static boolean isHtmlFile(String filename) {
        // Lowercasing with Locale.US keeps the suffix test independent of the device language.
        filename = filename.toLowerCase(Locale.US);
        return filename.endsWith(".html") || filename.endsWith(".htm");
    }

    /**
     * Never true over HTTPS or when the MIME type is unknown; otherwise true for audio or video
     * MIME types, or for names ending in rm or rmvb.
     */
    public static boolean isStreamingVideo(Context context, String filename) {
        boolean result = false;
        if (AbsConnectionManager.getInstance().isHttps()) {
            return result;
        }

        MimeTypeMap map = MimeTypeMap.getSingleton(context);
        String mimetype = map.getMIMETypeByFileName(filename);
        if (null == mimetype) {
            return result;
        }

        if (mimetype.contains("audio") || mimetype.contains("video")) {
            result = true;
        } else {
            filename = filename.toLowerCase(Locale.US);
            if (filename.endsWith("rm") || filename.endsWith("rmvb")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the path itself if it is free; otherwise tries -1, -2 and so on before the last dot,
     * each built from the original name so suffixes do not pile up, e.g. with a.txt and a-1.txt
     * taken the result is the absolute path of a-2.txt.
     */
    public static String findUsableFilePath(final String toBeChecked) {
        File file = new File(toBeChecked);
        for (int i = 1; file.exists(); ++i) {
            String filename = toBeChecked;
            final String append = "-" + String.valueOf(i);
            final int pos = filename.lastIndexOf('.');
            if (-1 != pos) {
                String ext = filename.substring(pos);
                filename = filename.substring(0, pos) + append + ext;
            } else {
                // no ext
                filename += append;
            }
            file = new File(filename);
        }
        return file.getAbsolutePath();
    }

    /**
     * SORT_TYPE holds a FileSortType constant name, defaulting to NAME; valueOf throws
     * IllegalArgumentException for a stored string that names no constant.
     */
    public static FileSortType getFileSortType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String type = pref.getString("SORT_TYPE", FileSortType.NAME.name());
        return FileSortType.valueOf(type);
    }


    /**
     * The saved LOCAL_PATH is used only while it still exists and is writable; otherwise
     * getDefaultFolder supplies the path, so the result is never null.
     */
    public static String getLocalFolder(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences("DSFILE_PREFERENCE", Activity.MODE_PRIVATE);
        String path = null;
        if (pref.contains("LOCAL_PATH")) {
            path = pref.getString("LOCAL_PATH", null);
            if (!isPathAccessable(path)) {
                path = null;
            }
        }

        if (null == path) {
            path = getDefaultFolder();
        }

        return path;
    }

    /**
     * Without an SD card the result is /; otherwise it is dsfile under external storage if that
     * exists or can be created, else the external storage root.
     */
    public static String getDefaultFolder() {
        String path = "/";
        if (Utilities.hasSDCard()) {
            String extRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String defaultPath = extRootPath + "/dsfile";
            File cacheDir = new File(defaultPath);
            if (cacheDir.exists()) {
                path = defaultPath;
            } else if (cacheDir.mkdir()) {
                path = defaultPath;
            } else {
                path = extRootPath;
            }
        }

        return path;
    }

    /**
     * Deletes children depth first and then item itself, which also handles a plain file; returns
     * true only if every deletion along the way succeeded.
     */
    public static boolean deleteFolderRecursively(File item) {
        boolean blDeleted = true;

        if (item.isDirectory()) {
            for (File file : item.listFiles()) {
                if (file.isDirectory()) {
                    boolean res = deleteFolderRecursively(file);
                    if (res) {
                        file.delete();
                    }
                    blDeleted &= res;
                } else if (file.isFile()) {
                    blDeleted &= file.delete();
                }
            }
        }

        blDeleted &= item.delete();

        return blDeleted;
    }

    /**
     * commit writes synchronously, so getLocalFolder sees the new path as soon as this returns.
     */
    public static void setLocalFolder(Activity activity, String path) {
        SharedPreferences pref = activity.getSharedPreferences("DSFILE_PREFERENCE", Activity.MODE_PRIVATE);
        pref.edit().putString("LOCAL_PATH", path).commit();
    }

    /**
     * Returns the saved LAST_FOLDER if it is readable, else the external storage root if there is
     * an SD card and it is readable, else /.
     */
    public static String getLastFolder(Activity activity)
    {
        SharedPreferences pref = activity.getSharedPreferences("DSFILE_PREFERENCE", Activity.MODE_PRIVATE);
        String path;
        if (pref.contains("LAST_FOLDER")) {
            path = pref.getString("LAST_FOLDER", null);
            File dir = new File(path);
            if (dir.exists() && dir.canRead()) {
                return path;
            }
        }

        if (Utilities.hasSDCard()) {
            path = Environment.getExternalStorageDirectory().getPath();
            File dir = new File(path);
            if (dir.exists() && dir.canRead()) {
                return path;
            }
        }

        return "/";
    }

    public static void setLastFolder(Activity activity, String path) {
        SharedPreferences pref = activity.getSharedPreferences("DSFILE_PREFERENCE", Activity.MODE_PRIVATE);
        pref.edit().putString("LAST_FOLDER", path).commit();
    }

    /**
     * Returns 404 for a missing source. An existing destination is deleted under OVERWRITE and
     * left in place with 200 under SKIP; any other mode gives 409. A rename is tried first; if it
     * fails, as it does across file systems, copyFile does the work and the source is deleted only
     * when the copy returns 200.
     */
    public static int moveFile(String srcPath, String dstPath, Common.OverWriteMode overWriteMode) {
        int result = HttpStatus.SC_CONFLICT;

        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);
        if (!srcFile.exists()) {
            result = HttpStatus.SC_NOT_FOUND;
        } else {
            if (dstFile.exists()) {
                switch(overWriteMode) {
                    case OVERWRITE:
                        dstFile.delete();
                        break;
                    case SKIP:
                        return HttpStatus.SC_OK;
                    default:
                        return result;
                }
            }
            boolean success = srcFile.renameTo(dstFile);
            if (!success) {
                result = copyFile(srcPath, dstPath, overWriteMode);
                if (HttpStatus.SC_OK == result) {
                    srcFile.delete();
                }
            } else {
                result = HttpStatus.SC_OK;
            }
        }

        return result;
    }

    /**
     * Never overwrites: returns 409 if the destination exists, else 404 when the file cannot be
     * opened, 403 on a read or write error and 200 after copying. When the destination is absent,
     * the given stream is closed here in every path, and an IOException from closing propagates.
     */
    public static int copyStream(InputStream iStream, String dstPath) throws IOException {
        int result;
        // check destination. target file not exist, then create the file, otherwise return 409 (conflict)

        File dstFile = new File(dstPath);
        if (dstFile.exists()) {
            result = HttpStatus.SC_CONFLICT;
        } else {
            InputStream in = iStream;
            OutputStream out = null;

            try {
                out = new FileOutputStream(dstFile);

                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (FileNotFoundException e1) {
                result = HttpStatus.SC_NOT_FOUND;
                return result;
            } catch (IOException e) {
                result = HttpStatus.SC_FORBIDDEN;
                return result;
            } finally {
                in.close();
                if (null != out) {
                    out.close();
                }
            }

            result = HttpStatus.SC_OK;

        }

        return result;
    }

    /**
     * Runs copyFile's checks without copying, in the same order: 400 for a directory, 404 for a
     * missing source, 409 for an existing destination, 507 when free space is short on API 9 or
     * later, and otherwise 403 unless the source is readable and the destination can be created.
     * On 200 an empty file is left at dstPath.
     */
    public static int checkCopyError(String srcPath, String dstPath) {
        int result = HttpStatus.SC_FORBIDDEN;
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);
        // source is directory
        if (srcFile.isDirectory()) {
            result = HttpStatus.SC_BAD_REQUEST;
        }
        else if (!srcFile.exists()) {
            result = HttpStatus.SC_NOT_FOUND;
        }
        else if (dstFile.exists()) {
            result = HttpStatus.SC_CONFLICT;
        }
        else if (Build.VERSION.SDK_INT >= 9 && Utilities.getFreeSizeByPath(dstPath) < srcFile.length()) {
            result = HttpStatus.SC_INSUFFICIENT_STORAGE;
        }
        else {
            try {
                if (srcFile.canRead() && dstFile.createNewFile()) {
                    result = HttpStatus.SC_OK;
                }
            } catch (IOException e1) {
                // cannot create file at dstPath
            }
        }

        return result;
    }

    /**
     * Status codes follow checkCopyError. With an existing destination, OVERWRITE deletes it, SKIP
     * returns 200 without copying, and NONE or any other mode returns 409.
     */
    public static int copyFile(String srcPath, String dstPath, Common.OverWriteMode overWriteMode) {
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);
        int result;
        // source is directory
        if (srcFile.isDirectory()) {
            result = HttpStatus.SC_BAD_REQUEST;
        } else if (!srcFile.exists()) {
            result = HttpStatus.SC_NOT_FOUND;
        } else {

            if (dstFile.exists()) {
                switch(overWriteMode) {
                    case NONE:
                        return HttpStatus.SC_CONFLICT;
                    case OVERWRITE:
                        dstFile.delete();
                        break;
                    case SKIP:
                        return HttpStatus.SC_OK;
                    default:
                        return HttpStatus.SC_CONFLICT;
                }
            }

            if (Build.VERSION.SDK_INT >= 9 && Utilities.getFreeSizeByPath(dstPath) < srcFile.length()) {
                result = HttpStatus.SC_INSUFFICIENT_STORAGE;
            } else {
                result = HttpStatus.SC_FORBIDDEN;
                InputStream in = null;
                OutputStream out = null;

                try {
                    // Returns 403 when the source is unreadable or the empty destination file
                    // cannot be created, e.g. in a read-only folder.
                    if (!srcFile.canRead() || !dstFile.createNewFile()) {
                        return result;
                    }

                    // Set before opening the streams so a FileNotFoundException from either
                    // constructor reports 404.
                    result = HttpStatus.SC_NOT_FOUND;

                    in = new FileInputStream(srcFile);
                    out = new FileOutputStream(dstFile);

                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();

                    result = HttpStatus.SC_OK;
                } catch (FileNotFoundException e1) {
                    // result already set
                } catch (IOException e) {
                    result = HttpStatus.SC_FORBIDDEN;
                } finally {
                    // Closes whatever was opened, even after a failure; close errors are ignored
                    // so they cannot change the result.
                    try {
                        if (null != in) {
                            in.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (null != out) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sums sizes depth first, taking each file's size from FileInputStream.available(); files that
     * cannot be opened add 0.
     */
    public static long getDirectorySize(File directory) {
        File[] list = directory.listFiles();
        long size = 0;
        for (File item : list) {
            if (item.isDirectory()) {
                size += getDirectorySize(item);
            } else {
                try {
                    FileInputStream file = new FileInputStream(item);
                    size += file.available();
                    file.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }
        }

        return size;
    }

    /**
     * Deletes files at every depth but leaves every directory, including directory itself.
     */
    public static void clearDirectory(File directory) {
        File[] list = directory.listFiles();
        for (File item : list) {
            if (item.isDirectory()) {
                clearDirectory(item);
            } else {
                item.delete();
            }
        }
    }

    /**
     * Clears both the external cache, found through Utilities.getExternalCacheDir, and the
     * internal cache, each only when it exists as a directory; getCacheSize measures the same two
     * folders.
     */
    public static void clearCache(Context context) {
        File extCacheDir = Utilities.getExternalCacheDir(context);
        File intCacheDir = context.getCacheDir();
        if (null != extCacheDir &&
            extCacheDir.exists() &&
            extCacheDir.isDirectory()) {
            clearDirectory(extCacheDir);
        }
        if (null != intCacheDir &&
            intCacheDir.exists() &&
            intCacheDir.isDirectory()) {
            clearDirectory(intCacheDir);
        }
    }

    public static long getCacheSize(Context context) {
        long size = 0;

        File extCacheDir = Utilities.getExternalCacheDir(context);
        File intCacheDir = context.getCacheDir();
        if (null != extCacheDir &&
            extCacheDir.exists() &&
            extCacheDir.isDirectory()) {
            size += getDirectorySize(extCacheDir);
        }
        if (null != intCacheDir &&
            intCacheDir.exists() &&
            intCacheDir.isDirectory()) {
            size += getDirectorySize(intCacheDir);
        }

        return size;
    }

    /**
     * Asks the package manager once whether any receiver handles the launcher's INSTALL_SHORTCUT
     * broadcast and caches the answer, so later launcher changes are not seen.
     */
    public static boolean isSupportHomeShortCut(Context context) {
        boolean result = false;

        if (null == gSupportHomeShortCut) {
            Intent addShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            gSupportHomeShortCut = (0 < context.getPackageManager().queryBroadcastReceivers(addShortcut, 0).size());
        }
        result = gSupportHomeShortCut.booleanValue();

        return result;
    }

    /**
     * Reads the string's bytes in the platform charset as one unsigned number and prints it in
     * lowercase hex, so AB gives 4142 and leading zero bytes disappear.
     */
    public static String toHex(String arg) {
        return String.format("%x", new BigInteger(1, arg.getBytes()));
    }

    /**
     * Exact, case-sensitive match on an extension given without its dot: zip matches, ZIP and .zip
     * do not.
     */
    public static boolean isCompressedFile(String ext) {
        String[] archiveExtensions = {"zip", "gz", "tar", "tgz", "tbz", "bz2", "rar", "7z", "iso"};
        for (String knowExt: archiveExtensions) {
            if (knowExt.equals(ext)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cuts at the last dot, so a.tar.gz becomes a.tar; a name without a dot is returned unchanged.
     */
    public static String getNameWithoutExt(String name) {
        int lastDotPos = name.lastIndexOf(".");
        if (0 <= lastDotPos) {
            name = name.substring(0, lastDotPos);
        }
        return name;
    }

    /**
     * A one-character path is returned as is. Otherwise the path is cleaned by
     * removeRedundantPath. If its last slash is at index 0 the cleaned path itself is returned;
     * else the result is the last name of everything before that slash, e.g. /music/rock/song.mp3
     * gives the last name of /music/rock.
     */
    public static String getParentFolderName(String path) {
        if (1 != path.length()) {
            path = Utilities.removeRedundantPath(path);
            int lastPos = path.lastIndexOf("/");
            if (0 == lastPos) {
                // parent is root
            } else {
                path = path.substring(0, lastPos);
                path = Utilities.getLastName(path);
            }
        }

        return path;
    }
}
