/*
 * Converts a folder between three path forms: a customised "volume:/relative" string, an absolute
 * path under /storage, and the MediaStore form, which is the relative part on SDK 29 and above and
 * the absolute path below that. fromMediaStorePath takes the folder from FileUtils.getFolderPath,
 * rejects storage roots and builds the customised form. The getters then split that string at the
 * first ":/". A string without ":/" counts as primary storage, and the primary volume maps to
 * externalStorageRoot.
 */
package com.zalvono.syphotobackup.core

import android.content.Context
import com.zalvono.syphotobackup.R
import com.zalvono.syphotobackup.util.FileUtils
import com.zalvono.syphotobackup.util.SdkVerUtils

class MediaPathHelper private constructor(private val customizedPath: String) {

    companion object {
        private const val PATH_STORAGE = "/storage/"
        private const val PRIMARY_VOLUME_NAME = "external_primary"
        private const val PATTERN_VOLUME_ID = "[0-9a-fA-F]{4}-[0-9a-fA-F]{4}"

        val externalStorageRoot by lazy {
            // Cuts the app's external files directory at "Android/data", so
            // "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0/", with the
            // trailing slash the other methods rely on.
            SyPhotoBackup.appContext.getExternalFilesDir(null)?.path?.substringBefore("Android/data") ?: "/storage/emulated/0/"
        }

        @JvmStatic
        fun fromCustomizedPath(customizedPath: String): MediaPathHelper {
            return MediaPathHelper(customizedPath)
        }

        @JvmStatic
        @JvmOverloads
        fun fromMediaStorePath(mediaStorePath: String?, volumeName: String? = null): MediaPathHelper? {
            val parentPath = FileUtils.getFolderPath(mediaStorePath) ?: return null
            // Root folders return null, so no helper is created for a whole volume.
            if (isRootFolder(parentPath)) {
                return null
            }
            return fromCustomizedPath(toCustomizedPath(parentPath, volumeName))
        }

        private fun isRootFolder(mediaStorePath: String): Boolean {
            // The volume pattern needs a trailing slash: "/storage/1A2B-3C4D/" is a root, while
            // "/storage/1A2B-3C4D" is not.
            return mediaStorePath == "/"
                    || mediaStorePath == externalStorageRoot
                    || mediaStorePath.matches("/storage/$PATTERN_VOLUME_ID/".toRegex())
        }

        private fun toCustomizedPath(mediaStorePath: String, volumeName: String? = null): String {
            // An explicit volume name wins: with volume "abcd", "DCIM/" becomes "abcd:/DCIM/".
            if (volumeName?.isNotEmpty() == true) {
                return "$volumeName:/$mediaStorePath"
            }
            if (mediaStorePath.startsWith(externalStorageRoot)) {
                // With root "/storage/emulated/0/", "/storage/emulated/0/DCIM/Camera/" becomes
                // "external_primary:/DCIM/Camera/".
                return mediaStorePath.replaceFirst(externalStorageRoot, "$PRIMARY_VOLUME_NAME:/")
            }
            var result = mediaStorePath
            if (result.startsWith(PATH_STORAGE)) {
                val sdCardVolumeId = getVolumeIdFromLegacyPath(mediaStorePath)
                if (sdCardVolumeId?.isNotEmpty() == true) {
                    // With "/storage/1A2B-3C4D/DCIM/", "/storage/1A2B-3C4D" is swapped for
                    // "1A2B-3C4D:", which gives "1A2B-3C4D:/DCIM/". A path that matches no case is
                    // returned unchanged.
                    result = result.replace("/storage/$PATTERN_VOLUME_ID".toRegex(), "$sdCardVolumeId:")
                }
            }
            return result
        }

        private fun getVolumeIdFromLegacyPath(legacyPath: String): String? {
            return PATTERN_VOLUME_ID.toRegex().find(legacyPath)?.value
        }
    }

    fun getCustomizedPath(): String {
        return customizedPath
    }

    fun getAbsolutePath(): String {
        val volumeName = getVolumeName()
        val storageRoot = if (volumeName == PRIMARY_VOLUME_NAME) externalStorageRoot else PATH_STORAGE + volumeName + "/"
        // "1A2B-3C4D:/DCIM/" becomes "/storage/1A2B-3C4D/DCIM/". A path without ":/" has no
        // "external_primary:/" to replace, so it comes back unchanged.
        return customizedPath.replace("$volumeName:/", storageRoot)
    }

    fun getRelativePath(): String {
        return if (customizedPath.contains(":/")) {
            // Skips the two characters of ":/", so "external_primary:/DCIM/" gives "DCIM/".
            customizedPath.substring(customizedPath.indexOf(":/") + 2)
        } else {
            customizedPath
        }
    }

    fun getMediaStorePath(): String {
        if (!customizedPath.contains(":/")) {
            return customizedPath
        }
        return if (SdkVerUtils.isSdk29()) getRelativePath() else {
            // Below SDK 29 this rebuilds the absolute path from the volume name and the relative
            // part.
            if (getVolumeName() == PRIMARY_VOLUME_NAME) externalStorageRoot + getRelativePath() else PATH_STORAGE + getVolumeName() + "/" + getRelativePath()
        }
    }

    fun getVolumeName(): String {
        if (!customizedPath.contains(":/")) {
            return PRIMARY_VOLUME_NAME
        }
        return customizedPath.substring(0, customizedPath.indexOf(":/"))
    }

    fun isInPrimaryStorage(): Boolean {
        return getVolumeName() == PRIMARY_VOLUME_NAME
    }

    fun getUserFriendlyVolumeName(context: Context): String {
        // Any volume other than the primary one gets the SD card label.
        return context.getString(if (isInPrimaryStorage()) R.string.str_volume_local else R.string.str_volume_sdcard)
    }

}
