// Stand-in for the maker's ui style library: InsetsHelper, edge-to-edge windows and system-bar
// insets applied to views as padding (or as margins for the target view), done with AndroidX
// WindowCompat/ViewCompat. A global condition decides whether insets are applied at all.
package com.zalvono.sylibx.ui.style

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object InsetsHelper {

    /** Sides to apply insets to; combine with [or]. */
    class Direction private constructor(val flags: Int) {
        infix fun or(other: Direction): Direction = Direction(flags or other.flags)

        fun has(other: Direction): Boolean = other.flags != 0 && (flags and other.flags) == other.flags

        companion object {
            @JvmField val NONE = Direction(0)
            @JvmField val LEFT = Direction(1)
            @JvmField val TOP = Direction(2)
            @JvmField val RIGHT = Direction(4)
            @JvmField val BOTTOM = Direction(8)
        }
    }

    /** Whether insets are applied for a context; by default never. */
    var applyInsetsCondition: (Context) -> Boolean = { false }

    @JvmStatic
    fun shouldApplyInsets(context: Context): Boolean = applyInsetsCondition(context)

    /** Lets the activity's content draw behind the system bars, when insets are to be applied. */
    @JvmStatic
    fun enableEdgeToEdge(activity: Activity) {
        if (!shouldApplyInsets(activity)) return
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /**
     * Adds the system-bar and display-cutout insets of the given sides to the view's own padding,
     * or to its margins when isApplyTarget is set. decorator may widen the inset types (for
     * example with the IME); postProcess runs after each application.
     */
    @JvmStatic
    fun applyWindowInsets(
        view: View,
        direction: Direction,
        shouldApplyInsets: ((Context) -> Boolean)?,
        isApplyTarget: Boolean,
        decorator: ((Int) -> Int)?,
        postProcess: ((View, WindowInsetsCompat) -> Unit)?,
    ) {
        val condition = shouldApplyInsets ?: applyInsetsCondition
        if (!condition(view.context) || direction.flags == 0) return

        val startLeft = view.paddingLeft
        val startTop = view.paddingTop
        val startRight = view.paddingRight
        val startBottom = view.paddingBottom
        val margins = view.layoutParams as? ViewGroup.MarginLayoutParams
        val mLeft = margins?.leftMargin ?: 0
        val mTop = margins?.topMargin ?: 0
        val mRight = margins?.rightMargin ?: 0
        val mBottom = margins?.bottomMargin ?: 0

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            var types = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
            if (decorator != null) types = decorator(types)
            val insets = windowInsets.getInsets(types)
            val left = if (direction.has(Direction.LEFT)) insets.left else 0
            val top = if (direction.has(Direction.TOP)) insets.top else 0
            val right = if (direction.has(Direction.RIGHT)) insets.right else 0
            val bottom = if (direction.has(Direction.BOTTOM)) insets.bottom else 0
            val lp = v.layoutParams as? ViewGroup.MarginLayoutParams
            if (isApplyTarget && lp != null) {
                lp.setMargins(mLeft + left, mTop + top, mRight + right, mBottom + bottom)
                v.layoutParams = lp
            } else {
                v.setPadding(startLeft + left, startTop + top, startRight + right, startBottom + bottom)
            }
            postProcess?.invoke(v, windowInsets)
            windowInsets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
