package com.zalvono.sylibx.synoactionsheet.util

import android.content.Context
import android.util.TypedValue

object ViewUtil {

    /**
     * Converts a dp value to whole pixels with the context's display density, rounded to the
     * nearest pixel. For example, 100dp at density 2.0 gives 200 px.
     */
    fun toPixel(dp: Float, context: Context): Int {
        return Math.round(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
        )
    }
}
