/*
 * Splits slash-separated paths into a last segment or a parent folder path, and checks whether a
 * plain file path or a URI string can be found.
 */
package com.zalvono.syphotobackup.util

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.zalvono.sylib.util.IOUtils
import java.io.File
import java.io.InputStream

object FileUtils {

    fun getFolderName(filePath: String): String {
        val itemArr = filePath.split("/")
        var folderName = ""
        var index = itemArr.size - 1
        // Walks back past empty segments, so "a/b/" gives "b"; an empty or all-slash input gives
        // an empty string.
        while (index >= 0 && folderName.isEmpty()) {
            folderName = itemArr[index]
            index--
        }
        return folderName
    }

    fun getFolderPath(filePath: String?): String? {
        if (filePath == null) {
            return null
        }

        val itemArr = filePath.split("/")
        var folderPath = ""
        // Drops the last segment and any empty ones, keeping a leading slash only if the input had
        // one, so "x/y/z.jpg" gives "x/y/" and "/z.jpg" gives "/".
        for (i in 0 until itemArr.size - 1) {
            if (itemArr[i].isNotEmpty()) {
                if (i != 0 || filePath.startsWith("/")) {
                    folderPath += "/"
                }
                folderPath += itemArr[i]
            }
        }
        return "$folderPath/"
    }

    fun isFileExists(uri: String, context: Context): Boolean {
        if (TextUtils.isEmpty(uri)) return false
        if (uri.contains(":/")) { // indicate it is should be treated as a uri rather than normal files
            val contentResolver = context.contentResolver
            var inputStream: InputStream? = null
            try {
                inputStream = contentResolver.openInputStream(Uri.parse(uri))
                // A null stream or a thrown exception both count as missing.
                if (inputStream == null) return false
            } catch (e: Exception) {
                return false
            } finally {
                IOUtils.closeSilently(inputStream)
            }
            return true
        } else {
            return File(uri).exists()
        }
    }
}
