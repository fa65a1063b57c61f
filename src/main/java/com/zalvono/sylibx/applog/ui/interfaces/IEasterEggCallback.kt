/*
 * Callback that receives, for each click, the number of clicks still needed.
 */
package com.zalvono.sylibx.applog.ui.interfaces

fun interface IEasterEggCallback {
    fun onClicked(remainCount: Int)
}
