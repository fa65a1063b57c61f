/*
 * Bundle-based browse history that can replace the top entry, push an entry, pop once, or pop
 * several entries.
 */
package com.zalvono.DSfile

import android.os.Bundle

interface BrowseHistory {
    fun replaceTopHistory(bundle: Bundle)
    fun addToHistory(bundle: Bundle)
    fun popHistory() : Boolean
    fun popHistoryWithTimes(times: Int) : Boolean
}
