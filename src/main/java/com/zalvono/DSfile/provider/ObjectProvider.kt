/*
 * Gathers static factory and lookup functions for object creation and system reads so Java callers
 * can reach them through @JvmStatic. The functions share no state and can be called in any order.
 */
package com.zalvono.DSfile.provider

import android.app.UiModeManager
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zalvono.DSfile.R
import com.zalvono.sylibx.syhttp3.cookieStore.CipherPersistentCookieStore
import com.zalvono.sylibx.syhttp3.cookieStore.PersistentCookieStore
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

object ObjectProvider {
    @JvmStatic
    @JvmOverloads
    fun provideCookieStore(context: Context, name: String? = null): PersistentCookieStore {
        // A non-null name picks the named cipher cookie store; null uses the constructor that
        // takes only a context.
        if (name != null) {
            return CipherPersistentCookieStore(context, name)
        }
        return CipherPersistentCookieStore(context)
    }

    @JvmStatic
    fun provideTimestampString(): String {
        return System.currentTimeMillis().toString()
    }

    @JvmStatic
    fun providerAlertDialogBuilder(context: Context): AlertDialog.Builder {
        // Every dialog built here uses the app's alertDialogStyle theme.
        return AlertDialog.Builder(context, R.style.alertDialogStyle)
    }

    @JvmStatic
    fun provideBundle(): Bundle {
        return Bundle()
    }

    @JvmStatic
    fun provideFile(file: File, name: String): File {
        return File(file, name)
    }

    @JvmStatic
    fun provideFile(path: String): File {
        return File(path)
    }

    /**
     * FileInputStream throws FileNotFoundException when the file is missing, is a directory or
     * cannot be opened, and that exception reaches the caller.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun provideFileInputStream(file: File): FileInputStream {
        return FileInputStream(file)
    }

    @JvmStatic
    fun provideTimestamp(): Long {
        return System.currentTimeMillis()
    }

    @JvmStatic
    fun provideIsDarkMode(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Only MODE_NIGHT_YES counts as dark; the auto and custom night modes return false.
        return uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES
    }

    /**
     * Fixed to false, the same value ConfigProvider.isDebugBuild returns.
     */
    @JvmStatic
    fun provideIsDebugBuild(): Boolean {
        return false
    }
}
