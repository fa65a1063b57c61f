package com.zalvono.lib.util;

import android.content.Context;
import android.os.StatFs;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Path, time and device helpers shared by the app. Server paths use "/" and a folder path may end
 * with "/".
 */
public class Utilities {

    private Utilities() {
    }

    /**
     * The last part of a path, trailing slashes ignored: "/a/b/" and "/a/b" give "b"; "/" or ""
     * give "".
     */
    public static String getLastName(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        String trimmed = stripeUrlPath(path);
        if ("/".equals(trimmed)) {
            return "";
        }
        int lastSlash = trimmed.lastIndexOf('/');
        return lastSlash < 0 ? trimmed : trimmed.substring(lastSlash + 1);
    }

    /**
     * The folder part of a path, without its trailing slash: "a/b/c" gives "a/b", "/x" gives "";
     * a name without "/" is returned unchanged.
     */
    public static String getDirPath(String path) {
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0 || path.length() <= 1) {
            return path;
        }
        return path.substring(0, lastSlash);
    }

    /** The path as a folder path, ending with "/". */
    public static String convertDirPath(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /** A folder path is one that ends with "/". */
    public static boolean isFolder(String path) {
        return path != null && path.endsWith("/");
    }

    /** The path without trailing slashes; "/" stays "/". */
    public static String stripeUrlPath(String path) {
        int end = path.length();
        while (end > 1 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }

    public static boolean isHttpURL(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Bytes free for the app on the file system of path; a path that does not exist yet is
     * measured at its nearest existing parent. 0 when nothing can be measured.
     */
    public static long getFreeSizeByPath(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        try {
            return new StatFs(file.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * The folder dirName inside the app's cache folder (external when there is one), made when
     * missing, ending with "/"; null when it cannot be made.
     */
    public static String getCachePath(Context context, String dirName) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath() + "/";
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String getMd5Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "position / duration" in seconds, as m:ss (h:mm:ss from an hour on). */
    public static String makeTimeStamp(int positionSeconds, int durationSeconds) {
        return formatSeconds(positionSeconds) + " / " + formatSeconds(durationSeconds);
    }

    private static String formatSeconds(int seconds) {
        int s = Math.max(0, seconds);
        int hours = s / 3600;
        int minutes = (s / 60) % 60;
        int secs = s % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Media players on every supported Android version can seek in a stream. */
    public static boolean isSupportSeek() {
        return true;
    }

    /** Every supported Android version has the pinch gesture detector. */
    public static boolean isSupportGestureScale() {
        return true;
    }

    /** Sets a background drawable and keeps the view's padding (a new background resets it). */
    public static void resetBackgroundAndPadding(View view, int drawableId) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(drawableId);
        view.setPadding(left, top, right, bottom);
    }
}
