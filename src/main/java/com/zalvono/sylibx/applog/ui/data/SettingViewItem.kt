package com.zalvono.sylibx.applog.ui.data

import androidx.annotation.RestrictTo

/**
 * One row of the log settings list. The type picks the row layout; title and value are shown by
 * the section and item rows only.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class SettingViewItem(val type: Type, val title: String = "", val value: String = "") {

    enum class Type {
        TOGGLE,
        SECTION,
        ITEM,
        LOGS
    }

    /**
     * Rows are the same when type and title match, so an item whose value changes is rebound in
     * place.
     */
    fun isItemTheSame(that: SettingViewItem): Boolean {
        return this.type == that.type && this.title == that.title
    }

    fun isContentTheSame(that: SettingViewItem): Boolean {
        return this == that
    }
}
