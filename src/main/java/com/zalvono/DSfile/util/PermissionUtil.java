/*
 * Wraps permission handling for storage and phone state. hasReadStoragePermission only reads the
 * current grant synchronously and never prompts. Each check method instead hands a single
 * permission to Dexter, which asks the user if needed and reports the outcome later through the
 * supplied listener.
 */
package com.zalvono.DSfile.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.single.PermissionListener;

public class PermissionUtil {
    public static boolean hasReadStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkReadStoragePermission(Activity activity, PermissionListener listener) {
        // Dexter ties the request to this Activity, so a plain Context will not do; the call
        // returns before the user answers.
        Dexter.withActivity(activity)
                .withPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(listener)
                .check();
    }

    public static void checkWriteStoragePermission(Activity activity, PermissionListener listener) {
        Dexter.withActivity(activity)
                .withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(listener)
                .check();
    }

    public static void checkReadPhoneStatePermission(Activity activity, PermissionListener listener) {
        Dexter.withActivity(activity)
                .withPermission(android.Manifest.permission.READ_PHONE_STATE)
                .withListener(listener)
                .check();
    }
}
