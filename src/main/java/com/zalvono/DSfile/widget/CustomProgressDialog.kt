/*
 * Wraps an AlertDialog that shows either a spinner with a message or a horizontal bar with count
 * and percent text. Most setters only store a value or pass it to a shared AlertDialog.Builder.
 * show() inflates the layout for the chosen style, creates the dialog and keeps the views, so
 * style, indeterminate and touch-outside settings must be set before show(). Assigning progress or
 * either format after that pushes the values into those views. Before show() the view references
 * are null, and the update is skipped.
 */
package com.zalvono.DSfile.widget

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.zalvono.DSfile.R

class CustomProgressDialog(val activity: Activity) {
    private val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
    private var progressBar: ProgressBar? = null
    private var progressNumber: TextView? = null
    private var progressPercent: TextView? = null
    private var messageView: TextView? = null
    private var mStyle: Style = Style.SPINNER
    /**
     * Shared by setTitle and setMessage. Horizontal style shows it as the dialog title, and
     * spinner style puts it in the message view.
     */
    private var message: String = ""
    private var mDialog: AlertDialog? = null
    private var mCancelOnTouchOutside = true
    private var mIsIndeterminate = false

    /**
     * Assigning max alone does not refresh the views. It takes effect on the next progress or
     * format assignment.
     */
    var max = 1
    var progressFormat = "%d / %d"
        set(value) {
            field = value
            updatePercent()
        }
    var percentFormat = "%d %%"
        set(value) {
            field = value
            updatePercent()
        }
    var progress = 0
        set(value) {
            field = value
            updatePercent()
        }

    private fun updatePercent() {
        val value = progress
        // Example: progress 3 with max 8 gives 0.375 × 100 = 37.5. The views then show "3 / 8" and
        // "37 %", because toInt truncates.
        val percentage = ((value * 1.0f / max) * PERCENT)
        progressBar?.max = max
        progressBar?.progress = value
        progressNumber?.text = progressFormat.format(progress, max)
        progressPercent?.text = percentFormat.format(percentage.toInt())
    }

    fun isShowing(): Boolean = mDialog?.isShowing ?: false

    fun show() {
        // Nothing is created for a destroyed or finishing activity, and mDialog keeps whatever it
        // held before.
        if (activity.isDestroyed || activity.isFinishing) {
            return
        }

        // The views are inflated anew on each show. Progress values set earlier are not written
        // into them until the next progress or format assignment.
        if (mStyle == Style.HORIZONTAL) {
            val view: View = View.inflate(activity, R.layout.dialog_progress_horizon, null)
            progressBar = view.findViewById<ProgressBar>(R.id.progress).apply {
                isIndeterminate = mIsIndeterminate
            }
            progressNumber = view.findViewById(R.id.progress_number)
            progressPercent = view.findViewById(R.id.progress_percent)
            builder.setView(view)
            builder.setTitle(message)
        } else {
            val view = View.inflate(activity, R.layout.dialog_progress, null)
            messageView = view.findViewById(R.id.message)
            messageView?.text = message
            builder.setView(view)
        }

        // Each call creates a new dialog from the same builder and replaces mDialog, so dismiss()
        // and isShowing() refer only to the latest one.
        mDialog = builder.create()
        mDialog?.setCanceledOnTouchOutside(mCancelOnTouchOutside)
        mDialog?.show()
    }

    fun dismiss() {
        // A finishing activity still holds the dialog window, so it is dismissed; once the
        // activity is destroyed nothing is dismissed.
        if (activity.isDestroyed) {
            return
        }

        mDialog?.dismiss()
    }

    fun setProgressStyle(style: Style): CustomProgressDialog {
        mStyle = style
        return this
    }

    fun setTitle(@StringRes msgRes: Int): CustomProgressDialog {
        message = activity.getString(msgRes)
        return this
    }

    fun updateMessage(@StringRes msgRes: Int) {
        // Affects only the message view created by a spinner-style show(). Before that the view is
        // null and nothing changes.
        messageView?.text = activity.getString(msgRes)
    }

    fun setMessage(@StringRes msgRes: Int): CustomProgressDialog {
        message = activity.getString(msgRes)
        return this
    }

    fun setMessage(msg: String): CustomProgressDialog {
        message = msg
        return this
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener): CustomProgressDialog {
        builder.setOnCancelListener(listener)
        return this
    }

    fun setPositiveButton(@StringRes textRes: Int, listener: DialogInterface.OnClickListener): CustomProgressDialog {
        builder.setPositiveButton(textRes, listener)
        return this
    }

    fun setNegativeButton(@StringRes textRes: Int, listener: DialogInterface.OnClickListener): CustomProgressDialog {
        builder.setNegativeButton(textRes, listener)
        return this
    }

    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener): CustomProgressDialog {
        builder.setPositiveButton(text, listener)
        return this
    }

    fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener): CustomProgressDialog {
        builder.setNegativeButton(text, listener)
        return this
    }

    fun setCanceledOnTouchOutside(enable: Boolean): CustomProgressDialog {
        mCancelOnTouchOutside = enable
        return this
    }

    fun setCancelable(enable: Boolean): CustomProgressDialog {
        // Unlike touch-outside, which is stored until show(), this goes straight to the builder
        // and applies to every dialog created afterwards.
        builder.setCancelable(enable)
        return this
    }

    fun setIndeterminate(indeterminate: Boolean): CustomProgressDialog {
        mIsIndeterminate = indeterminate
        return this
    }

    companion object {
        private const val DEFAULT_PROGRESS_FORMAT = "%d / %d"
        private const val DEFAULT_PERCENT_FORMAT = "%d %%"
        private const val PERCENT = 100
    }

    enum class Style {
        SPINNER,
        HORIZONTAL
    }
}
