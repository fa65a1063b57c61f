/*
 * Makes a ViewPager as tall as its tallest child instead of filling the height it is offered.
 * onMeasure runs the normal pager measure first, then measures every child at the pager's inner
 * width with no height limit and takes the largest height. It measures the pager again with
 * exactly that height. If no child reports a height, the caller's original height spec is kept.
 */
package com.zalvono.DSfile.promotion

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager

class WrapContentHeightViewPager: ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // find the tallest child and use its height for the pager

        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec)
        // Padding wider than the offered width would give a negative size, so the width is clamped
        // at 0.
        val maxWidth = width.coerceAtLeast(0)
        val childMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMeasureMode)
        var newHeight = 0
        for (view in children) {
            // A height spec of 0 is UNSPECIFIED mode with size 0, so each child reports its
            // natural height.
            view.measure(childMeasureSpec, 0)
            val measuredHeight = view.measuredHeight
            if (measuredHeight > newHeight) newHeight = measuredHeight
        }
        // For example, children of 120 and 300 give EXACTLY 300; no children, or only zero-height
        // ones, fall back to the incoming spec.
        val newHeightMeasureSpec = if (newHeight != 0) {
            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY)
        }
        else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }
}
