package com.zalvono.DSfile.widget

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import androidx.annotation.StringRes
import com.zalvono.DSfile.R

/**
 * Runs doInBackground off the UI thread behind a progress dialog that back cannot dismiss, then
 * hands its result to onPostExecute (if any) on the UI thread. messageRes 0 shows the loading
 * text. If the work throws, onException gets the exception instead of onPostExecute. Without a
 * context (a detached fragment) the work runs without a dialog.
 */
class UnCancelableBackgroundWork<T>(
    context: Context?,
    @StringRes messageRes: Int,
    doInBackground: () -> T,
    onPostExecute: ((T) -> Unit)?,
    private val onException: ((Exception) -> Unit)?,
) : AsyncTask<Void, Void, T?>() {

    constructor(
        context: Context?,
        @StringRes messageRes: Int = 0,
        doInBackground: () -> T,
        onPostExecute: ((T) -> Unit)?,
    ) : this(context, messageRes, doInBackground, onPostExecute, null)

    private val work = doInBackground
    private val done = onPostExecute
    private var exception: Exception? = null
    @Suppress("DEPRECATION")
    private val dialog: ProgressDialog? = context?.let {
        ProgressDialog(it).apply {
            setMessage(it.getString(if (messageRes != 0) messageRes else R.string.loading))
            setCancelable(false)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onPreExecute() {
        dialog?.show()
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): T? {
        return try {
            work()
        } catch (e: Exception) {
            exception = e
            null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: T?) {
        // The activity may be gone by now; its dialog can then no longer be dismissed.
        try {
            dialog?.dismiss()
        } catch (ignored: IllegalArgumentException) {
        }
        val e = exception
        if (e != null) {
            onException?.invoke(e)
        } else {
            @Suppress("UNCHECKED_CAST")
            done?.invoke(result as T)
        }
    }
}
