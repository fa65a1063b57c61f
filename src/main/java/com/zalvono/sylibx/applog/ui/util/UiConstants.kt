package com.zalvono.sylibx.applog.ui.util

/**
 * Alpha for enabled (opaque) and disabled (40% opacity) views.
 */
object UiConstants {
    const val ENABLE_ALPHA = 1.0f
    const val DISABLE_ALPHA = 0.4f
}
