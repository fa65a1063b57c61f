/*
 * Loads a string resource and replaces the placeholders {0}, {1}, … with arguments in order. The
 * Int overload treats each argument as another string resource id. For example, "{0} of {1}" with
 * "3" and "5" gives "3 of 5".
 */
package com.zalvono.DSfile.util

import android.content.Context
import androidx.annotation.StringRes

fun Context.getReplacedString(@StringRes id: Int, vararg replacements: Int): String {
    var replaceString = getString(id)
    for ((index, replacement) in replacements.withIndex()) {
        val replacementString = getString(replacement)
        // Every occurrence of the placeholder is replaced, and text inserted for {0} that itself
        // contains {1} is replaced in the next step.
        replaceString = replaceString.replace("{$index}", replacementString)
    }
    return replaceString
}

fun Context.getReplacedString(@StringRes id: Int, vararg replacements: String): String {
    var replaceString = getString(id)
    for ((index, replacement) in replacements.withIndex()) {
        replaceString = replaceString.replace("{$index}", replacement)
    }
    return replaceString
}
