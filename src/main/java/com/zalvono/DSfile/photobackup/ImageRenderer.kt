/*
 * Builds a thumbnail from a bitmap by first blurring it with a Gaussian blur and then bicubically
 * scaling it so its longer edge matches the requested thumbnail size, both steps run through
 * RenderScript intrinsics. The blur radius grows with the shrink factor to soften detail that
 * would otherwise alias after downscaling.
 */
package com.zalvono.DSfile.photobackup

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.renderscript.ScriptIntrinsicResize
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ImageRenderer {
    private const val RADIUS_1 = 2.5f
    private const val RADIUS_2 = 1.5f
    private const val GAUSSIAN_RADIUS_MAX = 25.0f
    private const val GAUSSIAN_RADIUS_MIN = 0.0001f
    /**
     * Returns null without doing any work when the thumbnail type says no thumbnail is needed for
     * this source.
     */
    fun resizeBitmap(context: Context, src: Bitmap, sizeType: ThumbnailUtil.ThumbType): Bitmap? {
        if (!sizeType.shouldCreateThumb(src)) {
            return null
        }

        // The blur intrinsic works on U8_4 elements, so non-ARGB_8888 sources are first copied
        // into that format.
        val src = if (src.getConfig() != Bitmap.Config.ARGB_8888) {
            src.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            src
        }
        val rs = RenderScript.create(context)

        val goalSize = sizeType.size // longer edge after resize

        //
        // Count the gaussian radius from origin bitmap
        //
        val resizeEdgeSize = getResizePair(src, goalSize)
        // Width divided by new width is integer division before the float math; 4000 to 1000 gives
        // 4/π*2.5-1.5 ≈ 1.68, while 1500 to 1000 gives 1 and a negative value.
        var gaussianRadius = (src.getWidth()
                / resizeEdgeSize.first
                / PI.toFloat()
                * RADIUS_1
                - RADIUS_2)
        // ScriptIntrinsicBlur accepts only radii above 0 and up to 25, so the value is clamped
        // into that range; the negative example above becomes 0.0001.
        gaussianRadius = min(gaussianRadius, GAUSSIAN_RADIUS_MAX)
        gaussianRadius = max(gaussianRadius, GAUSSIAN_RADIUS_MIN)

        //
        // Do gaussian blur first
        //
        val inAllocation = Allocation.createFromBitmap(rs, src)
        // The blurred output keeps the source dimensions and feeds the resize step, so it is
        // destroyed only after resizing.
        val outAllocation = Allocation.createTyped(rs, inAllocation.getType())
        val gaussianIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        gaussianIntrinsic.setRadius(gaussianRadius)
        gaussianIntrinsic.setInput(inAllocation)
        gaussianIntrinsic.forEach(outAllocation)

        // Raise hint for the GC
        inAllocation.destroy()
        gaussianIntrinsic.destroy()

        //
        // Do resize thumb scaling
        //
        var dstBitmap = Bitmap.createBitmap(resizeEdgeSize.first,
                resizeEdgeSize.second,
                if (src.getConfig() != null) src.getConfig() else Bitmap.Config.ARGB_8888)
        // The destination bitmap already has the target dimensions, so the resize kernel scales to
        // fit this allocation.
        val bitmapAllocation = Allocation.createFromBitmap(rs, dstBitmap)
        val resizeIntrinsic = ScriptIntrinsicResize.create(rs)
        resizeIntrinsic.setInput(outAllocation)
        resizeIntrinsic.forEach_bicubic(bitmapAllocation)

        // Do copy back and release
        bitmapAllocation.copyTo(dstBitmap)
        // Every RenderScript object created here is destroyed before returning; only the new
        // bitmap leaves the method.
        outAllocation.destroy()
        bitmapAllocation.destroy()
        rs.destroy()
        return dstBitmap
    }

    // return the edge sizes after resizing
    // width, height
    private fun getResizePair(srcBitmap: Bitmap, goalSize: Int): Pair<Int, Int> {
        val oriWidth = srcBitmap.getWidth()
        val oriHeight = srcBitmap.getHeight()
        var newImageWidth: Int
        var newImageHeight: Int

        // Landscape sources fix the width; square and portrait ones fix the height, e.g. 4000x3000
        // with goal 1000 becomes 1000x750 and 3000x4000 becomes 750x1000.
        if (oriWidth > oriHeight) {
            newImageWidth = goalSize
            newImageHeight = (oriHeight * (newImageWidth.toFloat() / oriWidth)).roundToInt()
        } else {
            newImageHeight = goalSize
            newImageWidth = (oriWidth * (newImageHeight.toFloat() / oriHeight)).roundToInt()
        }
        return Pair(newImageWidth, newImageHeight)
    }
}
