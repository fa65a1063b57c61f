// Stand-in for the maker's synofile library: PermissionUtils, whether the app may work on a path
// of shared storage and, when it may not, asking for it. The app's own folders always may. On
// devices with legacy storage (before Android 10, or legacy mode) the storage runtime permission
// decides; on scoped storage, all-files access (when the app has it) or a granted document tree that
// contains the path. A request starts PermissionRequestActivity for a result with the caller's
// request code; its result code is a GrantResult code.
package com.zalvono.sylibx.synofile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalvono.sylib.util.ExternalStorageUtilsV2;

import java.io.File;

public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static GrantResult checkGrantStatus(File file) {
        Context context = SAFUtils.context();
        if (context == null || file == null) {
            return GrantResult.DENIED;
        }
        return isGranted(context, file.getAbsolutePath()) ? GrantResult.GRANTED : GrantResult.DENIED;
    }

    /**
     * Checks the path and, unless silent, asks for access when it is missing; the answer comes to
     * the activity's onActivityResult with requestCode.
     */
    public static GrantResult checkPermission(Activity activity, int requestCode, String path, boolean silent) {
        if (isGranted(activity, path)) {
            return GrantResult.GRANTED;
        }
        if (!silent) {
            activity.startActivityForResult(PermissionRequestActivity.newIntent(activity, path), requestCode);
        }
        return GrantResult.DENIED;
    }

    /** As for an activity; the answer comes to the fragment's onActivityResult. */
    public static GrantResult checkPermission(Fragment fragment, int requestCode, String path, boolean silent) {
        Context context = fragment.requireContext();
        if (isGranted(context, path)) {
            return GrantResult.GRANTED;
        }
        if (!silent) {
            fragment.startActivityForResult(PermissionRequestActivity.newIntent(context, path), requestCode);
        }
        return GrantResult.DENIED;
    }

    static boolean isGranted(Context context, String path) {
        if (path == null || path.isEmpty() || "/".equals(path)) {
            path = SAFUtils.getExternalStorageRoot();
        }
        path = new File(path).getAbsolutePath();
        if (isAppSpecific(context, path) || !isOnSharedStorage(context, path)) {
            return true;
        }
        if (usesLegacyStorage()) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            return true;
        }
        return SAFUtils.isInWritableTree(context, path);
    }

    /** Before Android 10, or in legacy storage mode, the runtime permission covers shared storage. */
    static boolean usesLegacyStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy();
    }

    /** The app's private folders, internal or on any volume. */
    static boolean isAppSpecific(Context context, String path) {
        if (context == null) {
            return false;
        }
        File dataDir = context.getFilesDir().getParentFile();
        if (dataDir != null && isUnder(path, dataDir.getAbsolutePath())) {
            return true;
        }
        String pkg = context.getPackageName();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String p = dir.getAbsolutePath();
            int idx = p.indexOf("/Android/data/");
            if (idx > 0) {
                String root = p.substring(0, idx);
                if (isUnder(path, root + "/Android/data/" + pkg) || isUnder(path, root + "/Android/obb/" + pkg)) {
                    return true;
                }
            } else if (isUnder(path, p)) {
                return true;
            }
        }
        File cache = context.getExternalCacheDir();
        return cache != null && isUnder(path, cache.getAbsolutePath());
    }

    /** On the primary shared storage or on another mounted volume. */
    static boolean isOnSharedStorage(Context context, String path) {
        if (isUnder(path, SAFUtils.getExternalStorageRoot())) {
            return true;
        }
        if (context == null) {
            return false;
        }
        for (ExternalStorageUtilsV2.StorageInfo info : ExternalStorageUtilsV2.getExternalStorageInfoList(context)) {
            if (isUnder(path, info.getStoragePath())) {
                return true;
            }
        }
        return false;
    }

    static boolean isUnder(String path, String root) {
        return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
    }
}
