/*
 * Converts the app's side flags into sylibx InsetsHelper directions and applies window insets to
 * views through that helper. The keyboard (IME) inset type is always added to the applied inset
 * types. The object also switches the status and navigation bar icons to their dark form. The
 * top-level extension lets Kotlin callers use applyInsets without opening this object's scope.
 */
package com.zalvono.DSfile.util

import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.zalvono.sylibx.ui.style.InsetsHelper

/** Top-level form of [DSfileInsetsHelper.applyInsets] for Kotlin callers. */
fun View.applyInsets(directions: Int, isApplyTarget: Boolean = false) = with(DSfileInsetsHelper) { this@applyInsets.applyInsets(directions, isApplyTarget) }

object DSfileInsetsHelper {
    /**
     * Each side is a separate bit so sides combine with or; ALL is 15, HORIZONTAL 5 and VERTICAL
     * 10.
     */
    const val LEFT = 1
    const val TOP = 2
    const val RIGHT = 4
    const val BOTTOM = 8

    const val ALL = LEFT or TOP or RIGHT or BOTTOM
    const val HORIZONTAL = LEFT or RIGHT
    const val VERTICAL = TOP or BOTTOM

    @JvmStatic
    @JvmOverloads
    fun View.applyInsets(directions: Int, isApplyTarget: Boolean = false) {
        InsetsHelper.applyWindowInsets(
            view = this,
            direction = directions.toSylibxDirection(),
            shouldApplyInsets = null,
            isApplyTarget = isApplyTarget,
            decorator = { type -> type or WindowInsetsCompat.Type.ime() },
            postProcess = null,
        )
    }

    @JvmStatic
    fun applyDarkSystemBarIcons(window: Window) {
        // Returns without changing the bars when InsetsHelper.shouldApplyInsets is false for this
        // window's context.
        if (!InsetsHelper.shouldApplyInsets(window.context)) return

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // A light appearance for a bar means its icons are drawn dark.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    /**
     * Maps each set bit to the matching Direction, so TOP or BOTTOM (10) gives Direction.TOP or
     * Direction.BOTTOM, 0 gives NONE, and bits above 8 are ignored.
     */
    private fun Int.toSylibxDirection(): InsetsHelper.Direction {
        var direction = InsetsHelper.Direction.NONE

        if ((this and LEFT) != 0) {
            direction = direction or InsetsHelper.Direction.LEFT
        }

        if ((this and TOP) != 0) {
            direction = direction or InsetsHelper.Direction.TOP
        }

        if ((this and RIGHT) != 0) {
            direction = direction or InsetsHelper.Direction.RIGHT
        }

        if ((this and BOTTOM) != 0) {
            direction = direction or InsetsHelper.Direction.BOTTOM
        }

        return direction
    }
}
