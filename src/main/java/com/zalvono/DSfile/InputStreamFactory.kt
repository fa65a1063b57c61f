/*
 * Opens a readable stream for a stored path string, choosing the source from the string's form.
 */
package com.zalvono.DSfile

import android.content.Context
import android.net.Uri

import com.zalvono.sylibx.synofile.SynoFile

import java.io.FileNotFoundException
import java.io.InputStream

class InputStreamFactory(private val mContext: Context, private val mPath: String) {
    @Throws(FileNotFoundException::class)
    fun createInputStream(): InputStream? {
        // A path containing ":/", such as a content or file URI, is resolved through the
        // ContentResolver. Any other string is treated as a SynoFile path.
        return if (mPath.contains(":/")) {
            mContext.contentResolver.openInputStream(Uri.parse(mPath))
        } else {
            SynoFile(mPath).inputStream
        }
    }
}
