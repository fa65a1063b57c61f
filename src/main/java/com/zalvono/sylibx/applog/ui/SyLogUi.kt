/*
 * Helpers for the log settings screen: building info sections and launch intents, sharing a file
 * through a FileProvider, storing a settings flag in SyLog's preferences, and merging log files
 * into one shareable file. mergeLogFiles clears an app-private tmp folder and puts crash files
 * first. It then joins the file texts, adding a banner wherever the kind changes between crash and
 * plain log, and writes the result to that folder. The returned File can then be passed to
 * getShareFileIntent.
 */
package com.zalvono.sylibx.applog.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.WorkerThread
import androidx.core.content.FileProvider
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.core.internal.SyLogUncaughtExceptionHandler
import com.zalvono.sylibx.applog.core.internal.doDelete
import com.zalvono.sylibx.applog.ui.activity.AppLogMainActivity
import com.zalvono.sylibx.applog.ui.data.InfoSection
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder
import com.zalvono.sylibx.applog.ui.ktx.grantUriPermission
import com.zalvono.sylibx.applog.ui.ktx.toBundle
import java.io.File

object SyLogUi {

    private const val FOLDER_TEMP = "tmp"

    /**
     * This is appended to the package name to form the FileProvider authority; for example,
     * package a.b gives a.b.sylibx.applog.fileprovider.
     */
    private const val FILE_PROVIDER_AUTHORITIES = ".sylibx.applog.fileprovider"

    private const val KEY_UI_SETTING_ENABLED = "ui_setting_enabled"

    @JvmStatic
    @Suppress("StringFormatInvalid")
    fun createDsConnectionSection(context: Context, type: String, address: String): InfoSection {
        return InfoSection(context.getString(R.string.applog_str_connection)).apply {
            add(context.getString(R.string.applog_str_type), type)
            add(context.getString(R.string.applog_str_address), address)
        }
    }

    @JvmStatic
    fun getLaunchSettingIntent(context: Context, vararg sections: InfoSection): Intent {
        return Intent(context, AppLogMainActivity::class.java).apply {
            // Extras are added only when at least one section is given, so a call with no sections
            // yields a bare intent for AppLogMainActivity.
            if (sections.isNotEmpty()) {
                val argument = IInfoSectionHolder.Argument().apply {
                    infoList.addAll(sections)
                }
                putExtras(argument.toBundle())
            }
        }
    }

    @JvmStatic
    fun getShareFileIntent(context: Context, file: File): Intent {
        return Intent(Intent.ACTION_SEND).apply {
            val uri = getFileProviderUri(context, file)
            putExtra(Intent.EXTRA_STREAM, uri)
            grantUriPermission()
            // The MIME type is looked up from the content Uri, and the send intent is wrapped in a
            // chooser titled with applog_str_share.
            type = context.contentResolver.getType(uri)
        }.let {
            Intent.createChooser(it, context.getString(R.string.applog_str_share))
        }
    }

    @JvmStatic
    fun isLogSettingEnabled(): Boolean {
        // An unset key reads as false.
        return SyLog.getPreference().getValueFromPrefs(KEY_UI_SETTING_ENABLED, Boolean::class.javaObjectType) ?: false
    }

    @JvmStatic
    fun setSettingEnabled(enabled: Boolean) {
        SyLog.getPreference().setValueToPrefs(KEY_UI_SETTING_ENABLED, enabled)
    }

    @WorkerThread
    internal fun mergeLogFiles(context: Context, filenames: List<String>, infoSections: List<InfoSection> = emptyList()): File {
        // Earlier merged files are removed first, so the tmp folder holds only the file this call
        // writes.
        clearTempFolders(context)

        val files = filenames.sortedWith(Comparator { o1, o2 ->
            val o1IsCrashFile = if (o1.endsWith(SyLogUncaughtExceptionHandler.SUFFIX)) 1 else 0
            val o2IsCrashFile = if (o2.endsWith(SyLogUncaughtExceptionHandler.SUFFIX)) 1 else 0
            if (o1IsCrashFile != o2IsCrashFile) {
                if (o1IsCrashFile != 0) -1 else 1 // Crash files come first.
            } else {
                // Names of the same kind compare equal, and sortedWith is stable, so their input
                // order is kept; for example, [a, b-crash, c] becomes [b-crash, a, c].
                o1IsCrashFile.compareTo(o2IsCrashFile)
            }
        })

        // lastWasCrashFile records whether the last file written was a crash file. A banner is
        // printed only when the kind changes. Because it starts false, a plain log at the very
        // start gets no banner.
        var isFirstLine = true
        var lastWasCrashFile = false
        val contentBuilder = StringBuilder()

        infoSections.forEach { section ->
            contentBuilder.append("${section.title}\n")
            section.items.forEach { item ->
                contentBuilder.append("\t[${item.title}] : ${item.value}\n")
            }
            // If there is any info section, the first file is preceded by a separating newline.
            isFirstLine = false
        }

        files.forEach { name ->
            val file = SyLog.getLogFile(name)
            val isCrashFile = name.endsWith(SyLogUncaughtExceptionHandler.SUFFIX)
            // Missing files are skipped and leave isFirstLine and lastWasCrashFile unchanged.
            if (file.exists()) {
                // With [b-crash, a] and no sections, the crash file gets the crash banner and no
                // leading newline. Then a gets a newline and the log banner.
                contentBuilder.append(
                        "${if (isFirstLine) "" else "\n"}" +
                        "${if (lastWasCrashFile == isCrashFile) "" else {
                            (if (isCrashFile) " ****** beginning of crash" else " ****** beginning of log") + "\n\n"
                        }}" +
                        file.readText()
                )

                isFirstLine = false
                lastWasCrashFile = isCrashFile
            }
        }

        // The merged file is named packageName_currentMillis.log and sits inside the tmp folder
        // under filesDir.
        return File(getTempFolder(context), "${context.packageName}_${System.currentTimeMillis()}.log").apply {
            writeText(contentBuilder.toString())
        }
    }

    private fun getFileProviderUri(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(context, "${context.packageName}$FILE_PROVIDER_AUTHORITIES", file)
    }

    private fun clearTempFolders(context: Context) {
        val tmpDir = getTempFolder(context)
        val fileList = tmpDir.listFiles()
        // listFiles returns null when the folder is absent or is not a directory, and in that case
        // nothing is deleted.
        if (tmpDir.exists() && fileList != null) {
            fileList.forEach { it.doDelete() }
        }
    }

    private fun getTempFolder(context: Context): File {
        return File(context.filesDir, FOLDER_TEMP).apply { if (!exists()) mkdirs() }
    }
}
