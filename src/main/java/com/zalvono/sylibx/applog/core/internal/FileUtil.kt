package com.zalvono.sylibx.applog.core.internal

import android.content.Context
import java.io.File

/**
 * Deletes [file]; a folder is emptied first, so its whole tree goes. Returns false when the file
 * itself could not be deleted, e.g. because it does not exist.
 */
fun doDelete(file: File): Boolean {
    if (file.isDirectory) {
        file.listFiles()?.forEach { doDelete(it) }
    }
    return file.delete()
}

/**
 * Same as [doDelete], called on the file.
 */
@JvmName("doDeleteFile")
fun File.doDelete(): Boolean = doDelete(this)

/**
 * The app's private data folder, e.g. "/data/user/0/<package>". Log files live in a folder below
 * it.
 */
fun getAppDataDirPath(context: Context): String = context.applicationInfo.dataDir
