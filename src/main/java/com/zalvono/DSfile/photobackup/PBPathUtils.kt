package com.zalvono.DSfile.photobackup

import android.content.Context
import android.os.Environment
import com.zalvono.syphotobackup.core.MediaPathHelper

/*
 * Photo backup paths come in two forms. The backup library uses customized paths such as
 * "external_primary:/DCIM/Camera/" (see MediaPathHelper). PBConfig and the MD5LIST records keep
 * media paths, the absolute paths on the device such as "/storage/emulated/0/DCIM/Camera/".
 */

/**
 * Customized path to media path. A path without a volume ("volume:/") is returned unchanged.
 */
fun String.toMediaPath(): String {
    return MediaPathHelper.fromCustomizedPath(this).getAbsolutePath()
}

/**
 * Media path to customized path: "/storage/emulated/0/DCIM/" gives "external_primary:/DCIM/" and
 * "/storage/1A2B-3C4D/DCIM/" gives "1A2B-3C4D:/DCIM/". Any other path is returned unchanged.
 */
fun toCustomizePath(mediaPath: String): String {
    val root = MediaPathHelper.externalStorageRoot
    if (mediaPath.startsWith(root)) {
        return "external_primary:/" + mediaPath.substring(root.length)
    }
    val sdCard = Regex("^/storage/([0-9a-fA-F]{4}-[0-9a-fA-F]{4})/").find(mediaPath) ?: return mediaPath
    return sdCard.groupValues[1] + ":/" + mediaPath.substring(sdCard.range.last + 1)
}

/**
 * A relative path (no leading "/") is taken as relative to the external storage root of the
 * context. Absolute paths are returned unchanged.
 */
fun adjustExternalPath(path: String, context: Context): String {
    if (path.startsWith("/")) {
        return path
    }
    val root = context.getExternalFilesDir(null)?.path?.substringBefore("Android/data")
            ?: (Environment.getExternalStorageDirectory().path + "/")
    return root + path
}
