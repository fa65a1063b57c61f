/*
 * Runs a download task and mirrors its progress in a cancelable progress dialog, then reports the
 * result through DownloadCallback. The task listener sizes the dialog before the download runs,
 * scales each progress update to the same unit, and dismisses the dialog on completion or error.
 * Callers create the manager, call startDownload, and may call cancel, which the dialog's cancel
 * paths also use.
 */
package com.zalvono.DSfile

import android.app.Activity

import com.zalvono.DSfile.widget.CustomProgressDialog
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData
import com.zalvono.sylibx.sydownloadmanager.services.DownloadTask
import com.zalvono.sylibx.sydownloadmanager.services.DownloadTaskListener

class DownloadManager(activity: Activity, downloadData: DownloadData, callback: DownloadCallback) {
    interface DownloadCallback {
        fun onFinished()
        fun onFailed(e: Exception)
    }

    /**
     * Created at construction but only shown from the task callbacks, and only while the activity
     * is neither destroyed nor finishing.
     */
    private val mDialog: CustomProgressDialog = CustomProgressDialog(activity)
    private val mDownloadTask: DownloadTask = DownloadTask(activity, downloadData, object: DownloadTaskListener {
        override fun onPreExecute(data: DownloadData?) {
            mDialog.setMessage(R.string.processing)
                .setProgressStyle(CustomProgressDialog.Style.HORIZONTAL)
                .setOnCancelListener { cancel() }
                .setNegativeButton(android.R.string.cancel ) { dialog, id -> cancel() }
            // Picks a unit so that max fits in an Int. For example, totalSize 5,500,000 is above
            // MB_UNIT, so max becomes 5 and the label reads in MB. When data is null, max and the
            // format keep their previous values.
            data?.let {
                if (data.totalSize > MB_UNIT) {
                    mDialog.max = (data.totalSize / MB_UNIT).toInt()
                    mDialog.progressFormat = "%1d MB / %2d MB"
                } else if (data.totalSize > KB_UNIT) {
                    mDialog.max = (data.totalSize / KB_UNIT).toInt()
                    mDialog.progressFormat = "%1d KB / %2d KB"
                } else {
                    mDialog.max = data.totalSize.toInt()
                    mDialog.progressFormat = "%1d Byte / %2d Byte"
                }
            }
            // Showing a dialog on a finishing or destroyed activity would fail, so the show is
            // skipped here and retried on the next progress update.
            if (!activity.isDestroyed && !activity.isFinishing) {
                mDialog.show()
            }
        }

        override fun onFinal() {
        }

        override fun onComplete(downloadData: DownloadData?, downloadTask: DownloadTask?) {
            if (mDialog.isShowing()) {
                mDialog.dismiss()
            }
            // The callback fires even if the dialog was never shown.
            callback.onFinished()
        }

        override fun onUpdateProgress(downloadData: DownloadData?, currentSize: Long, totalSize: Long) {
            // Also shows the dialog if onPreExecute skipped it, as long as the activity is still
            // alive.
            if (!activity.isDestroyed && !activity.isFinishing && !mDialog.isShowing()) {
                mDialog.show()
            }
            var current = currentSize
            // Uses the same thresholds as onPreExecute, so progress and max share a unit. For
            // example, currentSize 2,750,000 with totalSize 5,500,000 gives progress 2 of max 5,
            // because integer division truncates.
            if (totalSize > MB_UNIT) {
                current /= MB_UNIT
            } else if (totalSize > KB_UNIT) {
                current /= KB_UNIT
            }
            mDialog.progress = current.toInt()
        }

        override fun onException(downloadData: DownloadData?, downloadTask: DownloadTask?, e: Exception?) {
            if (mDialog.isShowing()) {
                mDialog.dismiss()
            }
            // When no exception object is supplied, the dialog is closed but the callback is not
            // told.
            e?.let {
                callback.onFailed(e)
            }
        }
    })

    fun startDownload() {
        mDownloadTask.execute()
    }

    /**
     * Shared by the caller, the dialog's cancel listener, and its negative button. It only aborts
     * the task; the dialog is closed by the task's own callbacks.
     */
    fun cancel() {
        mDownloadTask.abort()
    }

    companion object {
        /**
         * Decimal units, so 1 KB is 1,000 bytes and 1 MB is 1,000,000 bytes.
         */
        private const val KB_UNIT = 1000
        private const val MB_UNIT = KB_UNIT * KB_UNIT
    }
}
