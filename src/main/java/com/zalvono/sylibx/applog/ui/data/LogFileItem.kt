/*
 * Wraps a log file name with a selection flag and a divider flag. It supplies the two checks a
 * diff callback needs: items match by file name alone, and their contents match only when both
 * flags match too.
 */
package com.zalvono.sylibx.applog.ui.data

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class LogFileItem(val filename: String, var checked: Boolean = false) {
    var showDivider: Boolean = true

    fun isItemTheSame(that: LogFileItem): Boolean {
        return this.filename == that.filename
    }

    fun isContentTheSame(that: LogFileItem): Boolean {
        return this.filename == that.filename &&
                this.checked == that.checked &&
                this.showDivider == that.showDivider
    }

    companion object {
        fun fromList(filenames: List<String>): List<LogFileItem> {
            return filenames
                .map { LogFileItem(it) }
                .also {
                    // The first entry hides its divider; an empty list is returned unchanged.
                    it.firstOrNull()?.showDivider = false
                }
        }
    }
}
