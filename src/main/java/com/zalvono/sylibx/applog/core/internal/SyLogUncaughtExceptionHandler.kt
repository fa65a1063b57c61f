/*
 * Records each uncaught exception in a per-day crash file under the given root, then hands the
 * exception on. uncaughtException gets the file from getLogFile and writes a divider line built by
 * the flattener, followed by the formatted throwable. The date formatter, flattener and throwable
 * formatter are fields reused across calls. Nothing is written while SyLog is disabled, but the
 * handoff still happens.
 */
package com.zalvono.sylibx.applog.core.internal

import android.os.Process
import android.util.Log
import com.elvishew.xlog.flattener.PatternFlattener
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter
import com.zalvono.sylibx.applog.core.SyLog
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 *
 * Intercepts the uncaught exception
 *
 */
class SyLogUncaughtExceptionHandler(
    rootPath: String,
    private val mTag: String,
    private val originalHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    private val mRootPath: File = File(rootPath)
    private val mDateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val mFlattener: PatternFlattener = PatternFlattener("{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}")
    private val mThrowableFormatter: DefaultThrowableFormatter = DefaultThrowableFormatter()


    override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
        if (SyLog.enabled) {
            try {
                // The file is opened in append mode, so several crashes on one day land in the
                // same file. Any exception while writing is caught, so the handoff below still
                // runs.
                val out = PrintStream(FileOutputStream(getLogFile(), true), false, "UTF-8")
                out.print(getStartDivider(thread))
                out.print(mThrowableFormatter.format(throwable))
                out.flush()
                out.close()
            } catch (e: Exception) {
                //ignored
            }
        }

        // The exception is passed on with a non-null thread and throwable. The run branch executes
        // only when there is no original handler; it then kills the process and exits with
        // EXIT_CODE.
        originalHandler?.uncaughtException(thread ?: Thread.currentThread(), throwable ?: Exception("Nothing passed to uncaughtException"))
                ?: run {
                    Process.killProcess(Process.myPid())
                    System.exit(EXIT_CODE)
                }
    }

    private fun getStartDivider(thread: Thread?): CharSequence = mFlattener.flatten(System.currentTimeMillis(),
            Log.ERROR,
            mTag,
            "------ FATAL : ${thread?.name} $thread ------\n")


    private fun getLogFile(): File {
        if (!mRootPath.exists()) {
            mRootPath.mkdirs()
        }

        return File(mRootPath, "$fileName$SUFFIX")
    }

    private val fileName: String
        get() {
            // The zone is reset to the current default on every call, so a change of default zone
            // affects the next file name.
            mDateFormatter.timeZone = TimeZone.getDefault()
            return mDateFormatter.format(Date(System.currentTimeMillis()))
        }

    companion object {
        /**
         * SyLogUi also matches this suffix to tell crash files from plain log files.
         */
        const val SUFFIX = "-crash"
        private const val EXIT_CODE = 10
    }
}
