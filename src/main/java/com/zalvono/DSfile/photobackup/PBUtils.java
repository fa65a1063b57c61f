/*
 * Provides helpers for the MediaStore image and video tables used by photo backup. listFolders
 * collects folders holding media, and categorizeAllFolders splits them by whether the path
 * contains the DCIM directory name. loadDBDataByPath and loadATMtime read a row's date columns by
 * file path. readFileMD5 with getMD5Code produces the fingerprint matched against backup records,
 * and the rest are path-string and time-formatting helpers.
 */
package com.zalvono.DSfile.photobackup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.util.SynoLog;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PBUtils {
    private static final String LOG_TAG = PBUtils.class.getSimpleName();
    public static final String DCIM = "DCIM";
    /**
     * Positions of the DCIM and non-DCIM sets in the list returned by categorizeAllFolders.
     */
    public static int DCIM_EXTERNAL = 0;
    public static int NON_DCIM_EXTERNAL = 1;

    public enum MediaType {
        IMAGE,
        VIDEO,
    }

    /**
     * MediaStore tables a backup scans, each with its content URI and media type. UNKNOWN_UNKNOWN
     * has a null URI and a null type.
     */
    public enum MediaStoreSource {
        EXTERNAL_IMAGE(Images.Media.EXTERNAL_CONTENT_URI, MediaType.IMAGE),
        EXTERNAL_VIDEO(Video.Media.EXTERNAL_CONTENT_URI, MediaType.VIDEO),
        UNKNOWN_UNKNOWN(null, null);

        private Uri uri;
        private MediaType type;

        MediaStoreSource(Uri uri, MediaType type) {
            this.uri = uri;
            this.type = type;
        }

        public int isImage() {
            switch (this) {
                case EXTERNAL_IMAGE:
                    return 1;
                case EXTERNAL_VIDEO:
                    return 0;
                case UNKNOWN_UNKNOWN:
                default:
                    return -1;
            }
        }

        public MediaType getMediaType() {
            return type;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * Returns the latest recorded added or modified time over every backup folder and both
     * sources, multiplied by 1000. Taken times are not considered. It returns 0 when no folder is
     * configured or no recorded time exceeds 0.
     */
    public static long getLastUploadTime() {
        long time = 0;
        MediaStoreSource[] sources = new MediaStoreSource[]{MediaStoreSource.EXTERNAL_IMAGE, MediaStoreSource.EXTERNAL_VIDEO};

        for (String folder : PBConfig.getBackupFolderSetExternal()) {
            for (MediaStoreSource source : sources) {
                long modify = BackupRecordsUtil.getInstance().queryMaxModifiedTime(source, folder) * 1000;
                long add = BackupRecordsUtil.getInstance().queryMaxAddedTime(source, folder) * 1000;
                long maxTime = Math.max(add, modify);
                if (maxTime > time) {
                    time = maxTime;
                }
            }
        }
        return time;
    }

    /**
     * Returns the added, taken and modified times of the row for this path as decimal strings, in
     * that order. Each is -1 when unavailable, and the list always has at least three entries.
     */
    public static List<String> loadATMtime(Context context, String imgDataPath, MediaStoreSource source) {
        List<String> keys = new ArrayList<>();
        keys.add(Images.Media.DATE_ADDED);
        keys.add(Images.Media.DATE_TAKEN);
        keys.add(Images.Media.DATE_MODIFIED);
        return loadDBDataByPath(context, source, imgDataPath, keys);
    }

    /**
     * Keeps the text before the last slash of each DATA path, so
     * /storage/emulated/0/DCIM/Camera/a.jpg yields /storage/emulated/0/DCIM/Camera. Values that
     * are missing, not strings or without a slash are skipped, and the set drops repeats. A cursor
     * without a DATA column gives an empty set.
     */
    public static Set<String> listFolders(MediaStoreSource source) {
        Set<String> mediaList = new HashSet<>();
        Context appContext = App.getContext();
        Cursor cursor = appContext.getContentResolver().query(source.getUri(), null, null, null,
                Images.Media.DATE_ADDED + " ASC");
        if (cursor == null) {
            return mediaList;
        }

        try {
            if (!cursor.moveToFirst()) {
                return mediaList;
            }

            int columnIndex = cursor.getColumnIndex(Images.Media.DATA);
            if (columnIndex != -1) {
                do {
                    if (cursor.getType(columnIndex) != Cursor.FIELD_TYPE_STRING) {
                        continue;
                    }

                    String imgDataPath = cursor.getString(columnIndex);
                    if (imgDataPath == null || imgDataPath.lastIndexOf('/') == -1) {
                        continue;
                    }

                    mediaList.add(imgDataPath.substring(0, imgDataPath.lastIndexOf('/')));
                } while (cursor.moveToNext());
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
        return mediaList;
    }

    /**
     * Merges the folders of images and videos, so a folder holding both appears once in its set.
     */
    public static List<Set<String>> categorizeAllFolders() {
        List<Set<String>> list = new ArrayList<>();
        Set<String> dcimList = new HashSet<>();
        Set<String> nonDcimList = new HashSet<>();

        MediaStoreSource[] sources = new MediaStoreSource[]{MediaStoreSource.EXTERNAL_IMAGE, MediaStoreSource.EXTERNAL_VIDEO};

        for (MediaStoreSource source : sources) {
            Set<String> mediaList = listFolders(source);
            for (String path : mediaList) {
                if (isDCIMPath(path)) {
                    dcimList.add(path);
                } else {
                    nonDcimList.add(path);
                }
            }
        }

        list.add(DCIM_EXTERNAL, dcimList);
        list.add(NON_DCIM_EXTERNAL, nonDcimList);
        return list;
    }

    /**
     * Reads only the first matching row, the earliest by DATE_ADDED. The three date keys are read
     * as longs. Any other key, or a column absent from the cursor, yields -1, and when no row
     * matches the list is empty before padding.
     */
    public static List<String> loadDBDataByPath(Context context, MediaStoreSource source, String imgDataPath, List<String> keys) {
        List<String> values = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(source.getUri(), null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{imgDataPath}, Images.Media.DATE_ADDED + " ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    for (String key : keys) {
                        int numberType = -1;
                        if (Images.Media.DATE_MODIFIED.equals(key)
                                || Images.Media.DATE_ADDED.equals(key)
                                || Images.Media.DATE_TAKEN.equals(key)) {
                            numberType = 1;
                        } else if (Images.Media.DATE_TAKEN.equals(key)) {
                            numberType = 1;
                        }
                        if (numberType == -1) {
                            values.add("-1");
                            continue;
                        }
                        int columnIndex = cursor.getColumnIndex(key);
                        if (columnIndex != -1) {
                            if (numberType == 1) {
                                long value = cursor.getLong(columnIndex);
                                values.add(Long.toString(value));
                            }
                        } else {
                            values.add("-1");
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Missing values are padded so callers can always read three entries
        while (values.size() < 3) {
            values.add("-1");
        }
        return values;
    }

    /**
     * Returns the ordinal plus one: EXTERNAL_IMAGE gives 1, EXTERNAL_VIDEO 2 and UNKNOWN_UNKNOWN
     * 3. This number is passed to BackupRecordsUtil.addEntry, so reordering the enum changes the
     * numbers written.
     */
    public static int MediaStoreSourceToInt(PBUtils.MediaStoreSource source) {
        return source.ordinal() + 1;
    }

    /**
     * Uses a substring match on the public DCIM directory's folder name, so it also matches when
     * that name is part of a longer folder name.
     */
    public static boolean isDCIMPath(String path) {
        return path.contains(getDCIMName());
    }

    /**
     * Returns everything before the last slash, or an empty string for null or empty input. A
     * non-empty path must contain a slash, because lastIndexOf returns -1 otherwise and substring
     * throws.
     */
    public static String getFolderPathOfFilePath(String filePath) {
        String folderPath = "";
        if (TextUtils.isEmpty(filePath))
            return folderPath;
        int splitIndex = filePath.lastIndexOf("/");
        folderPath = filePath.substring(0, splitIndex);
        return folderPath;
    }

    /**
     * Returns the second-to-last slash-separated segment: /sdcard/DCIM/Camera/a.jpg gives Camera.
     * The path needs at least two segments.
     */
    public static String getFolderNameOfFilePath(String filePath) {
        String[] paths = filePath.split("/");
        return paths[paths.length - 2];
    }

    public static String getFolderNameOfFolderPath(String filePath) {
        String[] paths = filePath.split("/");
        return paths[paths.length - 1];
    }

    public static String getDCIMName() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName();
    }

    /**
     * Files up to 200 KiB are hashed whole; larger ones are hashed only over the 200 KiB block
     * centred in the file. For a 1,000,000-byte file, start is (1,000,000 - 204,800) / 2 =
     * 397,600. A non-positive length returns null, and a missing input stream throws IOException.
     */
    public static String readFileMD5(File file) throws IOException, NoSuchAlgorithmException {
        if (file.length() <= 0) {
            return null;
        }

        // Only a block from the middle of the file is hashed
        long size = 200 * 1024;
        long start = 0;
        int byteSize;
        long length = file.length();

        if (size > length) {
            byteSize = (int) length;
        } else {
            start = (length - size) / 2;
            byteSize = (int) size;
        }

        ByteBuffer buffer = ByteBuffer.allocate(byteSize);
        FileInputStream in = new SynoFile(file).getFileInputStream();
        if (in != null) {
            FileChannel ch = in.getChannel();
            try {
                ch.position(start);
                ch.read(buffer);
            } finally {
                ch.close();
                in.close();
            }
        } else {
            throw new IOException("Invalid FileInputStream");
        }

        // The bytes pass through a String in the default charset before hashing, so the result can
        // differ from the MD5 of the raw block. It matches only values produced by this same
        // method.
        return getMD5Code(new String(buffer.array()));
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits. Each byte
     * is masked to 0-255 and padded to two digits, so 0x0a becomes 0a.
     */
    public static String getMD5Code(String hashString) throws NoSuchAlgorithmException {
        MessageDigest algorithm = MessageDigest.getInstance("MD5");
        algorithm.update(hashString.getBytes());

        byte[] b = algorithm.digest();
        StringBuffer md5 = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int n = b[i] & 0xFF;
            if (n < 0x10) md5.append('0');
            md5.append(Integer.toHexString(n));
        }

        return md5.toString();
    }

    /**
     * Strips the folders and the text from the last dot: /a/b/photo.jpg gives photo. A dot in a
     * folder or at the start of the name is kept, so /a.b/photo gives photo and .hidden gives
     * .hidden.
     */
    public static String getFileNameNoExtensionFromPath(String filePath) {
        int extensionIndex = filePath.lastIndexOf(".");
        int nameIndex = filePath.lastIndexOf("/") + 1;
        String name;
        if (nameIndex < extensionIndex) {
            name = filePath.substring(nameIndex, extensionIndex);
        } else {
            name = filePath.substring(nameIndex);
        }

        return name;
    }

    /**
     * Reads the string as epoch milliseconds and formats it as yyyyMMdd_HHmmss in the default time
     * zone and locale. Null, empty, 0 and unparsable text all give an empty string;
     * NumberFormatException is caught as an IllegalArgumentException.
     */
    public static String formatDateTime(String time) {
        if (time == null || time.length() == 0 || time.equals("0")) {
            return "";
        }
        SimpleDateFormat sdfDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        try {
            SynoLog.d(LOG_TAG, "formatDateTime : " + time + " to " + sdfDateFormat.format(Long.parseLong(time)));
            return sdfDateFormat.format(Long.parseLong(time));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }
}
