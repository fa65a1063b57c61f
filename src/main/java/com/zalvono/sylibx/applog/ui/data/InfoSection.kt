package com.zalvono.sylibx.applog.ui.data

import java.io.Serializable

/**
 * A titled group of info items, e.g. "App" with "Version". Items keep the order they were added
 * in.
 */
class InfoSection(val title: String) : Serializable {

    val items: ArrayList<InfoItem> = ArrayList()

    fun add(item: InfoItem): InfoSection {
        items.add(item)
        return this
    }

    fun add(title: String, value: String): InfoSection {
        return add(InfoItem(title, value, this))
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
