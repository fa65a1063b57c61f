/*
 * A package-internal callback that is notified once a dialog has been dismissed.
 */
package com.zalvono.DSfile

internal interface DialogDismissListener {
    fun onDialogDismiss()
}
