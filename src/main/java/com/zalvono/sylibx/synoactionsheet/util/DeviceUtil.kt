/*
 * Answers questions about the device from a Context: phone or tablet from a boolean resource,
 * screen width and height in pixels, and a bar height taken from the theme.
 */
package com.zalvono.sylibx.synoactionsheet.util

import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import android.view.WindowManager
import com.zalvono.sylibx.synoactionsheet.core.R

object DeviceUtil {

    /**
     * Reads lib__large_screen, so the answer follows whichever resource qualifier matches the
     * current configuration. isMobile is simply its negation.
     */
    fun isTablet(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.lib__large_screen)
    }

    fun isMobile(context: Context): Boolean {
        return !isTablet(context)
    }

    /**
     * Returns null when the window service is not a WindowManager. Otherwise it fills a Point with
     * the display's real size, which includes areas such as the system bars.
     */
    private fun getScreenSize(context: Context): Point? {
        if (context.getSystemService(Context.WINDOW_SERVICE) !is WindowManager) {
            return null
        }
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        var point: Point? = null
        if (windowManager == null) {
            point = Point(context.resources.displayMetrics.widthPixels,
                    context.resources.displayMetrics.heightPixels)
        } else {
            val display = windowManager.defaultDisplay
            point = Point()
            display.getRealSize(point)
        }
        return point
    }

    /**
     * Returns 0 when the size cannot be read, so callers must handle zero.
     */
    fun getScreenWidth(context: Context): Int {
        return getScreenSize(context)?.x ?: 0
    }

    fun getScreenHeight(context: Context): Int {
        return getScreenSize(context)?.y ?: 0
    }

    /**
     * Returns the theme's actionBarSize in pixels, or 0 when the attribute does not resolve.
     */
    fun getStatusBarHeight(context: Context): Int {
        val tv = TypedValue()
        var barHeight = 0
        if (context.theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
            barHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    context.resources.displayMetrics)
        }
        return barHeight
    }
}
