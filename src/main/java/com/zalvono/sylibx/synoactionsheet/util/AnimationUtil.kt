/*
 * Builds the view animations that show and dismiss a popup. On phones the popup slides vertically
 * by its own height; on tablets it scales about a pixel pivot given by the caller, and dismissal
 * also fades it out. Public members only fix the size class and forward to private builders, which
 * read timings from Duration and the tablet exit scale from Ratio. Each call or property read
 * returns a new Animation, so starting one does not affect another.
 */
package com.zalvono.sylibx.synoactionsheet.util

import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

object AnimationUtil {

    /**
     * Only SMALL changes a timing or a scale. MEDIUM, LARGE and null all take the same larger
     * values in the helpers below.
     */
    enum class ViewSize {
        SMALL,
        MEDIUM,
        LARGE
    }

    /**
     * Values are in milliseconds. Each helper returns its SMALL constant for SMALL and the other
     * constant for any other value, so getMobileShowDuration(LARGE) gives 300.
     */
    private object Duration {
        const val MOBILE_QUARTERSCREEN_SHOW_MS: Long = 180
        const val MOBILE_QUARTERSCREEN_EXIT_MS: Long = 155
        const val MOBILE_HALFSCREEN_SHOW_MS: Long = 300
        const val MOBILE_HALFSCREEN_EXIT_MS: Long = 260

        const val TABLETS_SMALL_SHOW_PRIMARY_MS: Long = 120
        const val TABLETS_SMALL_SHOW_SECONDARY_MS: Long = 90
        const val TABLETS_MEDIUM_SHOW_PRIMARY_MS: Long = 180
        const val TABLETS_MEDIUM_SHOW_SECONDARY_MS: Long = 120

        fun getMobileShowDuration(viewSize: ViewSize?): Long {
            return if (viewSize == ViewSize.SMALL) {
                MOBILE_QUARTERSCREEN_SHOW_MS
            } else {
                MOBILE_HALFSCREEN_SHOW_MS
            }
        }

        fun getMobileExitDuration(viewSize: ViewSize?): Long {
            return if (viewSize == ViewSize.SMALL) {
                MOBILE_QUARTERSCREEN_EXIT_MS
            } else {
                MOBILE_HALFSCREEN_EXIT_MS
            }
        }

        fun getTabletsShowPrimaryDuration(viewSize: ViewSize?): Long {
            return if (viewSize == ViewSize.SMALL) {
                TABLETS_SMALL_SHOW_PRIMARY_MS
            } else {
                TABLETS_MEDIUM_SHOW_PRIMARY_MS
            }
        }

        fun getTabletsShowSecondaryDuration(viewSize: ViewSize?): Long {
            return if (viewSize == ViewSize.SMALL) {
                TABLETS_SMALL_SHOW_SECONDARY_MS
            } else {
                TABLETS_MEDIUM_SHOW_SECONDARY_MS
            }
        }
    }

    /**
     * Sets the final scale factor of the tablet exit shrink: SMALL ends at 70% of full size and
     * every other value at 80%.
     */
    private object Ratio {
        const val TABLETS_SMALL_EXIT_SCALE_END: Float = 0.7f
        const val TABLETS_MEDIUM_EXIT_SCALE_END: Float = 0.8f

        fun getTabletsExitScaleEndRatio(viewSize: ViewSize?): Float {
            return if (viewSize == ViewSize.SMALL) {
                TABLETS_SMALL_EXIT_SCALE_END
            } else {
                TABLETS_MEDIUM_EXIT_SCALE_END
            }

        }
    }

    /**
     * The custom getter builds a new animation on every read rather than sharing one instance.
     */
    val mediumPopupShowForMobile: Animation
        get() = getPopupShowForMobile(ViewSize.MEDIUM)

    val smallPopupShowForMobile: Animation
        get() = getPopupShowForMobile(ViewSize.SMALL)

    private fun getPopupShowForMobile(viewSize: ViewSize?): Animation {
        // The Y start is 1× the view's own height, so the view starts one full height below its
        // place and slides up to its layout position. X never moves.
        val upShow = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0f)
        val showDuration =
            Duration.getMobileShowDuration(viewSize)
        upShow.setDuration(showDuration)
        upShow.setFillEnabled(true)
        // Fill-after keeps the end position once the animation stops, instead of snapping back.
        upShow.setFillAfter(true)
        upShow.setInterpolator(DecelerateInterpolator())
        return upShow
    }

    val mediumPopupExitForMobile: Animation
        get() = getPopupExitForMobile(ViewSize.MEDIUM)

    val smallPopupExitForMobile: Animation
        get() = getPopupExitForMobile(ViewSize.SMALL)

    private fun getPopupExitForMobile(viewSize: ViewSize?): Animation {
        // Reverses the show slide: the view accelerates from its layout position down by one full
        // height of its own. With fill-after it stays shifted out of place after the end.
        val upExit = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f)
        val exitDuration =
            Duration.getMobileExitDuration(viewSize)
        upExit.setDuration(exitDuration)
        upExit.setFillEnabled(true)
        upExit.setFillAfter(true)
        upExit.setInterpolator(AccelerateInterpolator())
        return upExit
    }

    fun getMediumPopupShowForTablets(pivotX: Float, pivotY: Float): Animation {
        return getPopupShowForTablets(pivotX, pivotY, ViewSize.MEDIUM)
    }

    fun getSmallPopupShowForTablets(pivotX: Float, pivotY: Float): Animation {
        return getPopupShowForTablets(pivotX, pivotY, ViewSize.SMALL)
    }

    private fun getPopupShowForTablets(pivotX: Float, pivotY: Float, viewSize: ViewSize?): Animation {
        // Grows from nothing to full size in both axes about pivotX and pivotY, read as absolute
        // pixels in the view's own coordinates. SMALL takes 120 ms and all others 180 ms.
        val scaleUp: Animation = ScaleAnimation(
            0f, 1f, 0f, 1f,
            Animation.ABSOLUTE, pivotX,
            Animation.ABSOLUTE, pivotY
        )
        val primarySecondDurationMills =
            Duration.getTabletsShowPrimaryDuration(viewSize)
        scaleUp.setDuration(primarySecondDurationMills)
        scaleUp.setFillAfter(true)
        scaleUp.setInterpolator(DecelerateInterpolator())
        return scaleUp
    }

    fun getMediumPopupExitForTablets(pivotX: Float, pivotY: Float): AnimationSet {
        return getPopupExitForTablets(pivotX, pivotY, ViewSize.MEDIUM)
    }

    fun getSmallPopupExitForTablets(pivotX: Float, pivotY: Float): AnimationSet {
        return getPopupExitForTablets(pivotX, pivotY, ViewSize.SMALL)
    }

    private fun getPopupExitForTablets(pivotX: Float, pivotY: Float, viewSize: ViewSize?): AnimationSet {
        val exitScaleTo: Float = Ratio.getTabletsExitScaleEndRatio(viewSize)
        // With shareInterpolator set to false, the scale keeps its accelerate curve and the fade
        // keeps its linear one.
        val animationSet = AnimationSet(false)
        val scaleDown: Animation = ScaleAnimation(
            1f, exitScaleTo, 1f, exitScaleTo,
            Animation.ABSOLUTE, pivotX,
            Animation.ABSOLUTE, pivotY
        )
        // The shrink runs for the show primary length: 120 ms for SMALL and 180 ms otherwise.
        val primarySecondDurationMills =
            Duration.getTabletsShowPrimaryDuration(viewSize)
        scaleDown.setDuration(primarySecondDurationMills)
        scaleDown.setFillAfter(true)
        scaleDown.setInterpolator(AccelerateInterpolator())
        animationSet.addAnimation(scaleDown)
        val fadeOut: Animation = AlphaAnimation(1f, 0f)
        // Both children start together and the fade is shorter. For SMALL, the view is fully
        // transparent at 90 ms while the shrink goes on to 0.7 at 120 ms.
        val quickFadeOutDurationMills =
            Duration.getTabletsShowSecondaryDuration(viewSize)
        fadeOut.setDuration(quickFadeOutDurationMills)
        fadeOut.setFillAfter(true)
        fadeOut.setInterpolator(LinearInterpolator())
        animationSet.addAnimation(fadeOut)
        return animationSet
    }
}
