/*
 * Declares a single callback that is invoked when an operation is cancelled.
 */
package com.zalvono.DSfile

interface Cancelable {
    fun onCancel()
}
