package com.zalvono.syphotobackup.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtil {

    /**
     * The permissions needed to read the media to back up: images and videos from SDK 33 on,
     * external storage before.
     */
    @JvmStatic
    val readExternalStoragePermissions: Array<String>
        get() = if (SdkVerUtils.isSdk33()) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /**
     * True when every one of the permissions is granted.
     */
    @JvmStatic
    fun hasPermission(context: Context, permissions: Array<String>): Boolean {
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
