/*
 * Merges the named log files on a background thread with `SyLogUi.mergeLogFiles`. It then reads
 * the merged file's lines and gives the file and lines to the callback on the main thread. The
 * callback is held weakly, so if it has been collected the result is dropped.
 */
package com.zalvono.sylibx.applog.ui.task

import android.content.Context
import android.os.AsyncTask
import androidx.annotation.RestrictTo
import com.zalvono.sylibx.applog.ui.SyLogUi
import com.zalvono.sylibx.applog.ui.data.InfoSection
import java.io.File
import java.lang.ref.WeakReference

@RestrictTo(RestrictTo.Scope.LIBRARY)
class MergeLogfileTask(context: Context, private val mFilenames: List<String>, private val mInfoSections: List<InfoSection>, callback: ((File?, List<String>) -> Unit)?) : AsyncTask<Unit, Unit, List<String>>() {
    /**
     * Holds the application context rather than the caller's, so an activity is not kept alive.
     */
    private val mAppContext = context.applicationContext
    private val mCallbackRef: WeakReference<((File?, List<String>) -> Unit)?> = WeakReference(callback)

    /**
     * Set in `doInBackground` and read in `onPostExecute`, which `AsyncTask` runs afterwards.
     */
    private var mMergedFile: File? = null

    override fun doInBackground(vararg params: Unit): List<String> {
        mMergedFile = SyLogUi.mergeLogFiles(mAppContext, mFilenames, mInfoSections)
        // A null merged file gives an empty list, and the callback still runs.
        return mMergedFile?.readLines() ?: emptyList()
    }

    override fun onPostExecute(result: List<String>) {
        super.onPostExecute(result)
        mCallbackRef.get()?.invoke(mMergedFile, result)
    }
}
