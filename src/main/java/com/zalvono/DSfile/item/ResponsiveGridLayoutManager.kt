package com.zalvono.DSfile.item

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import com.zalvono.DSfile.R

/**
 * A GridLayoutManager uses layout width and column width to decide column count.
 * so we can create a feeling like responsive design in mobile device
 */
class ResponsiveGridLayoutManager(var context: Context, orientation: Int) : GridLayoutManager(context, 1, orientation, false) {
    private val columnWidthPx: Int = context.resources.getDimensionPixelSize(R.dimen.grid_item_width)

    override fun getWidth(): Int {
        val width = super.getWidth()
        if (width > 0) {
            // Integer division drops the remainder, e.g. 1080px wide with 300px columns gives 3
            // spans.
            spanCount = Math.floor((width / columnWidthPx).toDouble()).toInt().coerceAtLeast(1)
        }
        return width
    }

}
