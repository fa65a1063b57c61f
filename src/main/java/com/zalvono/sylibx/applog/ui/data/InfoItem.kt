package com.zalvono.sylibx.applog.ui.data

import java.io.Serializable

/**
 * One line of an [InfoSection], shown as "[title] : value". [section] is the section it belongs
 * to.
 */
class InfoItem @JvmOverloads constructor(
    val title: String,
    val value: String,
    val section: InfoSection? = null
) : Serializable {

    companion object {
        private const val serialVersionUID = 1L
    }
}
