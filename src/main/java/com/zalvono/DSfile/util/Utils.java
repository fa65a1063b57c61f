/*
 * Static helpers shared across the app: they build random multipart boundaries, decode scaled
 * bitmaps, resolve temp, local, pin and last-used folders, parse and format dates, classify files
 * by name or MIME type, and pick file names that do not collide. Move and copy return HTTP-style
 * status codes and take an overwrite mode. Other helpers delete recursively, measure and clear
 * caches, read and write folder and sort preferences, and log the user out. The only mutable state
 * is the static USB folder map: setUsbList replaces it, isUsbFolder and getUsbId read it, and
 * clearData sets it to null during logout. Logout clears data first, then session info, and only
 * then starts the guard activity and finishes the caller.
 */
package com.zalvono.DSfile.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.EmptyGuardActivity;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.item.AdvancedItem;
import com.zalvono.DSfile.item.local.PinFileItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.item.resource.ResourceItemComparator;
import com.zalvono.DSfile.models.PinFileModel;
import com.zalvono.lib.util.MimeTypeMap;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Utils {

    /**
     * Boundary alphabet of 64 characters: '-', '_', the ten digits and the upper- and lower-case
     * Latin letters.
     */
    private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * Maps a folder path to its USB id; setUsbList swaps in a whole new map, and it may become
     * null after clearData, which isUsbFolder checks for.
     */
    private static Map<String, String> usbList = new HashMap<>();

    /**
     * Builds a boundary 30 to 40 characters long, each character drawn independently from
     * MULTIPART_CHARS using a fresh Random per call.
     */
    public static String generateBoundary() {
        final StringBuilder buffer = new StringBuilder();
        final Random rand = new Random();
        int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        for (int i = 0; i < count; i++) {
            buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }
        return buffer.toString();
    }

    /**
     * Decodes in two passes so a large image is subsampled rather than loaded at full size; the
     * result is null if the file cannot be decoded or memory runs out.
     */
    public static Bitmap decodeFile(final String path, int reqWidth, int reqHeight) {
        Bitmap b = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The bounds-only pass returns no bitmap and just fills in the image width and height,
            // which the scale factor computation reads.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            o.inSampleSize = Common.getScaleFactor(o, reqWidth, reqHeight);
            // Must be reset before the second decode, otherwise that call would also return only
            // bounds and b would stay null.
            o.inJustDecodeBounds = false;
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and drops the alpha
            // channel.
            o.inPreferredConfig = Bitmap.Config.RGB_565;

            b = BitmapFactory.decodeFile(path, o);
        } catch (OutOfMemoryError e) {
            // Out-of-memory is absorbed here; a collection is requested and the method falls
            // through to return null.
            System.gc();
        }
        return b;
    }

    /**
     * Ensures the default path and then its "/temp" child exist; the path string is returned even
     * if either mkdir fails, so callers cannot assume the folder exists.
     */
    public static String getTempDirectoryPath() {
        // Use External Path
        String extPath = Common.getDefaultPath();
        File extFile = new File(extPath);
        if (!extFile.exists()) {
            FileUtils.mkdir(App.getContext(), extFile);
        }
        String path = extPath + "/temp";
        File tempFile = new File(path);
        if (!tempFile.exists()) {
            FileUtils.mkdir(App.getContext(), tempFile);
        }
        return path;
    }

    /**
     * Uses the app-private files directory plus "/temp", creating it when absent; a null files
     * directory is reported as FileNotFoundException.
     */
    private static File getPrivateTempFolder() throws FileNotFoundException {
        File path = App.getContext().getFilesDir();
        if (path == null)
            throw new FileNotFoundException();

        String strPath = path.getPath() + "/temp";
        File tempFolder = new File(strPath);
        if (!tempFolder.exists()) {
            FileUtils.mkdir(App.getContext(), tempFolder);
        }
        return tempFolder;
    }

    /**
     * get the path that use to download file (temporary)
     *
     * @return String File Path
     * @throws java.io.FileNotFoundException
     */
    public static String getPrivateTempPath() throws FileNotFoundException {
        File tempFolder = getPrivateTempFolder();
        return tempFolder.getPath();
    }

    /**
     * remove all temp files
     */
    public static void cleanTempFiles() {
        try {
            // Only direct children are deleted; File.delete fails on a non-empty subfolder, so
            // nested content survives, and a missing folder is only logged.
            File[] files = getPrivateTempFolder().listFiles();
            for (File file : files) {
                file.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns localPath unchanged whether or not the folder creation succeeded.
     */
    public static String CreateLocalFolder(String localPath) throws FileNotFoundException {
        File f = new File(localPath);
        if (!f.exists()) {
            FileUtils.mkdir(App.getContext(), f);
        }
        return localPath;
    }

    /**
     * keep the other items in front and move items with type collection_mode to the end
     *
     * @param items
     */
    public static void moveFilesToFront(List<ResourceItem> items) {
        // Sort by name
        Collections.sort(items, new ResourceItemComparator(FileSortType.NAME));
        // Collection-mode items are gathered here and re-appended in the name order produced by
        // the sort above, so both groups end up alphabetical.
        List<ResourceItem> coll = new ArrayList<ResourceItem>();

        Iterator<ResourceItem> iter = items.iterator();
        while (iter.hasNext()) {
            ResourceItem dInfo = iter.next();
            if (dInfo.getItemType() == AdvancedItem.ItemType.COLLECTION_MODE) {
                coll.add(dInfo);
                // Removal goes through the iterator; calling items.remove inside the loop would
                // throw ConcurrentModificationException. The list must therefore support remove
                // and add.
                iter.remove();
            }
        }

        for (ResourceItem dInfo : coll) {
            items.add(dInfo);
        }
    }

    /**
     * check if the specified path is local folder
     *
     * @param path
     * @return boolean
     */
    public static boolean isLocalFolder(Activity activity, String path) {
        // FIXME: What if remove SDCard?
        String currentLocalPath = getLocalFolder(activity);
        // Exact string equality, so "/a/b" and "/a/b/" count as different folders.
        return currentLocalPath.compareTo(path) == 0;
    }

    public static boolean isPathAccessible(String path) {
        if (path == null)
            return false;
        File file = new File(path);
        // Null yields false; otherwise the path must exist and be writable either normally or
        // through SAF.
        return file.exists() && FileUtils.isWritableNormalOrSaf(App.getContext(), file);
    }

    /**
     * Parses a server "yyyy-MM-dd" date and re-renders it in the locale's MEDIUM style; any
     * unparseable input silently becomes today's date.
     */
    public static String convertServerDateString(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The ParsePosition overload returns null on failure instead of throwing, which is why the
        // null check works; trailing text after a valid date is ignored.
        Date day = formatter.parse(strDate, new ParsePosition(0));
        if (day == null) {
            day = Calendar.getInstance().getTime();
        }
        return formatDate(day);
    }

    /**
     * Inverse of convertServerDateString: a locale MEDIUM date string becomes "yyyy-MM-dd", with
     * parseDate's fallback to the current date.
     */
    public static String formatServerDateString(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return formatter.format(parseDate(strDate));
    }

    public static Date parseDate(String strDate) {
        // Parsing follows the current default locale, so a string formatted under another locale
        // falls back to now.
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        Date day = formatter.parse(strDate, new ParsePosition(0));
        if (day == null) {
            day = Calendar.getInstance().getTime();
        }
        return day;
    }

    /**
     * month is Calendar's zero-based field, so formatDate(y, 0, 5) yields the 5th of January; the
     * time of day comes from now but is not printed.
     */
    public static String formatDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        return formatDate(cal.getTime());
    }

    public static String formatDate(Date date) {
        return formatDate(date, false);
    }

    public static String formatDate(Date date, boolean isShortStyle) {
        DateFormat formatter = DateFormat.getDateInstance(isShortStyle ? DateFormat.SHORT : DateFormat.MEDIUM, Locale.getDefault());
        return formatter.format(date);
    }

    public static String formatDateTime(long milliseconds) {
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so the
        // long is boxed and formatted directly.
        return formatter.format(milliseconds);
    }

    public static String formatDateTime(Date date) {
        return formatDateTime(date, false);
    }

    public static String formatDateTime(Date date, boolean isShortStyle) {
        // isShortStyle affects only the date part; the time part is always MEDIUM.
        DateFormat formatter = DateFormat.getDateTimeInstance(isShortStyle ? DateFormat.SHORT : DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        return formatter.format(date);
    }

    public static String convertExpireDateTime(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date day = formatter.parse(strDate, new ParsePosition(0));
        // Unlike the server-date converters, a parse failure returns the input text unchanged
        // rather than substituting today.
        if (day == null)
            return strDate;
        return formatDateTime(day, true);
    }

    public static String convertExpireDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date day = formatter.parse(strDate, new ParsePosition(0));
        if (day == null)
            return strDate;
        return formatDate(day, true);
    }

    public static boolean isAudioContent(boolean isDirectory, String filePath) {
        // Over HTTPS an audio file also requires streaming support from Utilities before it counts
        // as audio content.
        if (AbsConnectionManager.getInstance().isHttps()) {
            return Utilities.isSupportHttpsStreaming() && Utilities.isAudio(isDirectory, filePath);
        }
        return Utilities.isAudio(isDirectory, filePath);
    }

    public static String getNameFromURL(String strUrl) {
        String strLastName = Utilities.getLastName(strUrl);
        // The query is cut at the first '?' only when it is not the first character, so
        // "a%20b.mp3?x=1" becomes "a%20b.mp3", which is then decoded to "a b.mp3".
        int iQuestion = strLastName.indexOf("?");
        if (iQuestion > 0)
            strLastName = strLastName.substring(0, iQuestion);
        // The one-argument URLDecoder.decode uses the platform default charset and also turns '+'
        // into a space.
        return URLDecoder.decode(strLastName);
    }

    public static boolean isSpecialContent(String filePath) {
        if (Utilities.isPicture(filePath)) {
            return true;
        }
        if (isHtmlFile(filePath)) {
            return true;
        }
        return false;
    }

    public static boolean isHtmlFile(String filePath) {
        String strFileType = filePath.toLowerCase(Locale.US);
        // Lower-cases with Locale.US, so ".HTM" and ".Html" match as well.
        return strFileType.endsWith(".html") || strFileType.endsWith(".htm");
    }

    /**
     * A name with no known MIME type is never streaming; otherwise any MIME containing "audio" or
     * "video" qualifies.
     */
    public static boolean isStreamingVideo(Context ctx, String filePath) {
        String mineType = MimeTypeMap.getSingleton(ctx).getMIMETypeByFileName(filePath);
        if (mineType != null) {
            if (mineType.contains("audio") || mineType.contains("video")) {
                return true;
            }
            String strFileType = filePath.toLowerCase(Locale.US);
            // The suffix checks have no dot, so any lower-cased name ending in those letters
            // matches once a MIME type exists.
            if ((strFileType.endsWith("rm") || strFileType.endsWith("rmvb")))
                return true;
            return false;
        }
        return false;
    }

    /**
     * Duplicate titles collapse into a single entry, so the set can be smaller than the list.
     */
    public static Set<String> convertResourceItemListToHash(List<ResourceItem> items) {
        Set<String> hash = new HashSet<>();
        for (ResourceItem item : items) {
            hash.add(item.getTitle());
        }
        return hash;
    }


    /**
     * Inserts "-i" before the last '.', e.g. ("a.txt", 2) gives "a-2.txt" and ("README", 1) gives
     * "README-1"; ".bashrc" becomes "-1.bashrc".
     */
    private static String getIndexedFileName(String filePath, int i) {
        String postfix = "-" + String.valueOf(i);
        int fileExtensionIndex = filePath.lastIndexOf('.');
        if (-1 != fileExtensionIndex) {
            String extension = filePath.substring(fileExtensionIndex);
            filePath = filePath.substring(0, fileExtensionIndex) + postfix + extension;
        } else {
            filePath = filePath + postfix;
        }
        return filePath;
    }

    /**
     * @param filePath
     * @param existsSet : the set of the existing status
     * @return String file name that isn't duplicated
     */
    public static String findUsableFilePathInSet(String filePath, Set<String> existsSet) {
        String newPath = filePath;
        int i = 1;
        // Each candidate is built from the original name, not the previous candidate; with {a.txt,
        // a-1.txt} present, "a.txt" resolves to "a-2.txt".
        while (existsSet.contains(newPath)) {
            newPath = getIndexedFileName(filePath, i);
            i++;
        }
        return newPath;
    }

    /**
     * Find out a usable file path.
     *
     * @param filePath
     * @return String
     */
    public static String findUsableFilePath(String filePath) {
        File newFile = new File(filePath);
        File original = newFile;
        for (int i = 1; newFile.exists(); i++) {
            // Only the file name is indexed and the parent is re-attached, so dots in folder names
            // never receive the suffix; the loop probes the disk until a free name is found.
            newFile = new File(original.getParent(), getIndexedFileName(original.getName(), i));
        }
        return newFile.getAbsolutePath();
    }

    /**
     * @param context
     * @return
     */
    public static FileSortType getFileSortType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String pref_name = pref.getString("SORT_TYPE", FileSortType.NAME.name());
        // The preference stores an enum constant name; valueOf throws IllegalArgumentException if
        // the stored string is not one.
        return FileSortType.valueOf(pref_name);
    }

    public static String getSortOrder(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the stored order string, or "asc" when none is saved.
        return pref.getString("SORT_ORDER", "asc");
    }

    /**
     * get the local folder save by user
     *
     * @return String Local path
     */
    public static String getLocalFolder(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE);
        String path = null;

        // A saved LOCAL_PATH is used only while it still exists and is writable; otherwise the
        // default folder is returned, but the stale value stays stored.
        if (preferences.contains("LOCAL_PATH")) {
            String savePath = preferences.getString("LOCAL_PATH", null);
            if (isPathAccessible(savePath)) {
                path = savePath;
            }
        }

        if (path == null) {
            path = getDefaultFolder();
        }

        return path;
    }

    public static String getDefaultFolder() {
        // Falls back to the filesystem root "/" when no SD card is reported.
        String defaultPath = "/";
        if (Utilities.hasSDCard()) {
            defaultPath = Common.getDefaultPath();
        }
        return defaultPath;
    }

    /**
     * get the folder that store the pin files
     *
     * @return String location
     */
    public static String getPinFolder() {
        String defaultPinLocation = getDefaultFolder();
        String path = defaultPinLocation + "/PinFiles";
        File pinFolder = new File(path);
        if (!pinFolder.exists()) {
            // Uses plain File.mkdir, which needs the parent to exist; if creation fails the pin
            // files go directly into the default folder.
            if (!pinFolder.mkdir()) {
                path = defaultPinLocation;
            }
        }
        return path;
    }

    // 刪除資料夾和資料夾裡面的檔案
    public static boolean deleteFolderRecursively(File file) {
        boolean result = true;
        // Depth-first: children are handled before the folder itself, and a plain file passed in
        // skips straight to the final delete.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isDirectory()) {
                    boolean temp = Utils.deleteFolderRecursively(child);
                    if (temp) {
                        try {
                            FileUtils.deleteFile(App.getContext(), child);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    // Any failure clears result, but the loop keeps deleting the remaining
                    // siblings.
                    result &= temp;

                } else if (child.isFile()) {
                    result &= FileUtils.deleteFile(App.getContext(), child);
                }
            }
        }
        // The folder itself is deleted last, after its contents are gone, since a non-empty
        // directory cannot be removed.
        boolean temp = FileUtils.deleteFile(App.getContext(), file);
        result &= temp;

        return result;
    }

    /**
     * delete a specified file
     *
     * @param item
     * @param ctx
     * @return boolean
     */
    public static boolean deletePinFile(PinFileItem item, Context ctx) {
        boolean isDelete = true;
        File file = new File(item.getLocalPath());

        // A local path that no longer exists counts as a successful delete.
        if (file.exists()) {
            isDelete = Utils.deleteFolderRecursively(file);
        }

        // Delete empty parent, we don't keep empty folder to histroy
        File parent = new File(file.getParent());
        // listFiles returns null when the parent is not a readable directory, hence the guard;
        // only the immediate parent is pruned, never higher ancestors.
        File[] subFiles = parent.listFiles();
        if (subFiles != null && subFiles.length == 0) {
            FileUtils.deleteFile(App.getContext(), parent);
        }

        return isDelete;
    }

    /**
     * check if this pinFile come from the same server
     *
     * @param item
     */
    public static boolean isConnectedSameServer(PinFileItem item) {
        // True only while logged in and when the item's server string exactly equals the address
        // the user typed.
        return AbsConnectionManager.getInstance().isLogin() && item.getServer().equals(AbsConnectionManager.getInstance().getUserInputAddress());
    }

    public static boolean isConnected(Context ctx) {

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // if no network is available networkInfo will be null, otherwise check
        // if we are connected
        try {
            // No active network gives null and thus false; a null ConnectivityManager throws
            // NullPointerException, which is swallowed and also yields false.
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
                return true;
            }
        } catch (NullPointerException e) {
        }
        return false;
    }

    /**
     * get the pref that determine wether the pin files are sorted with type
     *
     * @return boolean Pin file sort type
     */
    public static boolean isPinSortUseSourceType() {
        SharedPreferences preferences = App.getContext().getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE);
        // The stored value "source" means sort by source; the default "name" and any other value
        // give false.
        String sortType = preferences.getString("pinfile_sort_type", "name");
        return sortType.equals("source");
    }

    /**
     * Save the local folder
     *
     * @param localPath
     */
    public static void setLocalFolder(Activity activity, String localPath) {
        SharedPreferences preferences = activity.getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE);
        // apply() writes asynchronously, so a read right after still sees the new value in memory
        // but disk persistence is deferred.
        preferences.edit().putString("LOCAL_PATH", localPath).apply();
    }

    /**
     * Get last used folder.
     *
     * @return String
     */
    public static String getLastFolder(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE);
        // The saved folder only needs to exist and be readable, a looser test than
        // getLocalFolder's writability check.
        if (preferences.contains("LAST_FOLDER")) {
            String savePath = preferences.getString("LAST_FOLDER", "");
            File f = new File(savePath);
            if (f.exists() && f.canRead()) {
                return savePath;
            }
        }

        // Fall back to the external storage root, then to "/"
        if (Utilities.hasSDCard()) {
            String extPath = Environment.getExternalStorageDirectory().getPath();
            File file = new File(extPath);
            if (file.exists() && file.canRead()) {
                return extPath;
            }
        }

        return "/";
    }

    public static void setLastFolder(Activity activity, String path) {
        SharedPreferences preferences = activity.getSharedPreferences("DSFILE_PREFERENCE", Context.MODE_PRIVATE);
        preferences.edit().putString("LAST_FOLDER", path).apply();
    }

    /**
     * @param sourcePath the resource that will be moved
     * @param destPath the destination of the moving resource
     * @param ovrMode when overwrite is necessary, which mode to use 'skip' 'rename' or 'overwrite'?
     * @return HTTP Status Code
     */
    public static int moveFile(final String sourcePath, final String destPath, final Common.OverWriteMode ovrMode) {
        File file = new File(sourcePath);
        File newFile = new File(destPath);

        // Codes: 404 missing source, 200 for skip or success, 409 for an unhandled mode, 403 when
        // the move itself fails.
        if (!file.exists())
            return 404;

        if (newFile.exists()) {
            switch (ovrMode) {
                case SKIP:
                    return 200;
                case RENAME: {
                    newFile = getRenameFile(newFile);
                    break;
                }
                case OVERWRITE: {
                    // The existing destination is deleted before moving and the delete result is
                    // ignored; a failed delete surfaces later as 403.
                    FileUtils.deleteFile(App.getContext(), newFile);
                    break;
                }
                default: {
                    return 409;
                }
            }
        }

        if (!FileUtils.moveFile(App.getContext(), file, newFile))
            return 403;
        return 200;
    }

    /**
     * Collects sibling names from the destination folder and indexes the name past them, e.g.
     * "d/a.txt" beside a.txt and a-1.txt becomes "d/a-2.txt".
     */
    public static File getRenameFile(File newFile) {
        File parent = newFile.getParentFile();
        String[] fileNames = parent.list();
        Set<String> fileSet = new HashSet<>(Arrays.asList(fileNames));
        String oldFileName = newFile.getName();
        String newFileName = findUsableFilePathInSet(oldFileName, fileSet);
        return new File(newFile.getParent(), newFileName);
    }

    /**
     * @param sourcePath  the resource that will be copied
     * @param destPath    the destination of the copied resource
     * @param ovrMode     when overwrite is necessary, which mode ro use 'skip' 'rename' or 'overwrite'?
     * @return HTTP Status Code
     */
    public static int copyFile(final String sourcePath, final String destPath, final Common.OverWriteMode ovrMode) {

        File file = new File(sourcePath);
        File newFile = new File(destPath);

        // Directories can't be copied
        if (file.isDirectory())
            return 400;

        if (!file.exists()) {
            return 404;
        }

        if (newFile.exists()) {
            switch (ovrMode) {
                case SKIP:
                    return 200;
                case RENAME: {
                    newFile = getRenameFile(newFile);
                    break;
                }
                case OVERWRITE: {
                    FileUtils.deleteFile(App.getContext(), newFile);
                    break;
                }
                default: {
                    return 409;
                }
            }
        }

        // Compares the free space reported for the destination path with the source length; after
        // RENAME or OVERWRITE the checked path is the final target, and a shortfall returns 507.
        if (Utilities.getFreeSizeByPath(newFile.getAbsolutePath()) < file.length()) {
            return 507;
        }

        if (!FileUtils.copyFile(App.getContext(), file, newFile))
            return 403;
        return 200;
    }

    /**
     * try to find out dir size
     *
     * @param dir
     * @return long
     */
    public static long getDirectorySize(File dir) {
        long size = 0;
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                size += getDirectorySize(file);
            } else {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    size += fis.available();
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return size;
    }

    /**
     * clear all file in the give dir path
     *
     * @param dir
     */
    public static void clearDirectory(File dir) {
        // Deletes files at every depth but keeps all subdirectories, including the top one, as
        // empty folders.
        for (File child : dir.listFiles()) {
            if (child.isDirectory()) {
                clearDirectory(child);
            } else {
                FileUtils.deleteFile(App.getContext(), child);
            }
        }
    }

    /**
     * clean all cache recursively
     *
     * @param ctx
     */
    public static void clearCache(Context ctx) {
        // Each cache is cleared only if it is non-null, exists and is a directory, so a missing
        // external cache is skipped.
        File externalCache = Utilities.getExternalCacheDir(ctx);
        File internalCache = ctx.getCacheDir();

        if (externalCache != null && externalCache.exists() && externalCache.isDirectory()) {
            clearDirectory(externalCache);
        }

        if (internalCache != null && internalCache.exists() && internalCache.isDirectory()) {
            clearDirectory(internalCache);
        }
    }

    /**
     * get recursively the whole cache size
     *
     * @param ctx
     * @return long
     */
    public static long getCacheSize(Context ctx) {
        File externalCache = Utilities.getExternalCacheDir(ctx);
        File internalCache = ctx.getCacheDir();
        // Same guards as clearCache; the total is the external plus the internal cache size.
        long size = 0;
        if (externalCache != null && externalCache.exists() && externalCache.isDirectory()) {
            size += getDirectorySize(externalCache);
        }
        if (internalCache != null && internalCache.exists() && internalCache.isDirectory()) {
            size += getDirectorySize(internalCache);
        }
        return size;
    }

    // Whether pinned shortcuts on the home screen are supported
    public static boolean isSupportHomeShortCut(Context ctx) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(ctx);
    }

    public static String toHex(String arg) {
        // Bytes use the platform default charset and are read as a positive BigInteger, giving
        // lowercase hex, e.g. "AB" gives "4142"; leading zero digits of the first byte are
        // dropped.
        return String.format("%x", new BigInteger(1, arg.getBytes()));
    }

    public static boolean isCompressedFile(String fileType) {
        // Matching is exact and case-sensitive with no dot, so "zip" matches but "ZIP" and ".zip"
        // do not.
        String[] compressFileTypes = {"zip", "gz", "tar", "tgz", "tbz", "bz2", "rar", "7z", "iso"};
        for (String type : compressFileTypes) {
            if (type.equals(fileType))
                return true;
        }
        return false;
    }

    /**
     * Get the filename without extension.
     *
     * @param fileName
     * @return String
     */
    public static String getNameWithoutExt(String fileName) {
        // Cuts at the last dot: "a.tar.gz" gives "a.tar", a name with no dot is unchanged, and
        // ".bashrc" gives "".
        int i = fileName.lastIndexOf(".");
        if (i < 0)
            return fileName;
        return fileName.substring(0, i);
    }

    /***
     * Get the ext name
     *
     * @param fileName
     * @return String
     */
    public static String getExt(String fileName) {
        // Text after the last dot: "a.tar.gz" gives "gz", and a name with no dot gives "".
        int i = fileName.lastIndexOf(".");
        if (i < 0)
            return "";
        return fileName.substring(i + 1, fileName.length());
    }

    public static String getParentFolderPath(String path) {
        File file = new File(path);
        // File.getParent returns null for a single-component path such as "a".
        return file.getParent();
    }

    public static String getParentFolderName(String path) {
        // A one-character path is returned as-is.
        if (path.length() == 1) // Probably '/'
            return path;

        String removal = Utilities.removeRedundantPath(path);
        int index = removal.lastIndexOf("/");
        // For "/a" the only slash is at index 0, so the cleaned path itself is returned; for
        // "/a/b/c", "/a/b" is passed to Utilities.getLastName.
        if (index == 0) // parent is root folder
            return removal;
        String parentParan = removal.substring(0, index);
        return Utilities.getLastName(parentParan);
    }


    /**
     * Find the first usable url that not be download yet
     *
     * @param url
     * @return
     */
    public static String getProperDownloadFilename(String url) {
        // Same probing as findUsableFilePath but on the whole string, e.g. an existing "/d/f.mp3"
        // yields "/d/f-1.mp3"; every candidate derives from the original url.
        File newFile = new File(url);
        for (int i = 1; newFile.exists(); i++) {
            String postfix = "-" + String.valueOf(i);
            int fileExtensionIndex = url.lastIndexOf('.');
            String candidate;
            if (-1 != fileExtensionIndex) {
                String extension = url.substring(fileExtensionIndex);
                candidate = url.substring(0, fileExtensionIndex) + postfix + extension;
            } else {
                candidate = url + postfix;
            }
            newFile = new File(candidate);
        }
        return newFile.getAbsolutePath();
    }

    public static void setUsbList(Map<String, String> list) {
        // The reference is replaced, not copied, and null is accepted.
        usbList = list;
    }

    public static boolean isUsbFolder(String folderPath) {
        // A null map counts as "no USB folders".
        return usbList != null && usbList.containsKey(folderPath);
    }

    public static String getUsbId(String folderPath) {
        return usbList.get(folderPath);
    }

    public static int getColor(int colorId) {
        // Resolved through the application context's resources, not an activity theme.
        return App.getContext().getResources().getColor(colorId);
    }

    /**
     * Asks for confirmation; only the positive button logs out, and the negative button just
     * dismisses.
     */
    public static void showLogout(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.check_to_logout)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doLogout(activity);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Clears data and session first, then starts the guard activity with CLEAR_TOP and the
     * "is_logout" extra, and finishes the calling activity.
     */
    public static void doLogout(final Activity context) {
        clearData();
        clearSessionInfo(context);

        final Intent intent = new Intent(context, EmptyGuardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("is_logout", true);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * Logs out of the connection, drops the USB map, empties the pin model and deletes private
     * temp files, in that order.
     */
    public static void clearData() {
        clearLoginInfo();
        setUsbList(null);
        PinFileModel.getInstance().clearModel();
        Utils.cleanTempFiles();
    }

    private static void clearLoginInfo() {
        AbsConnectionManager.getInstance().logoutAndClearData();
        Common.clearLoginInfo();
    }

    /**
     * Only clears the over-HTTP preference through PreferenceHelper; the context argument is not
     * read.
     */
    private static void clearSessionInfo(Context context) {
        PreferenceHelper.clearOverHttp();
    }
}
