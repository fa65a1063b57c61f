/*
 * An event that tells an indicator which of three states to show: default, back, or image back.
 */
package com.zalvono.DSfile.events

class IndicatorEvent(
    val action: Int
) {

    companion object {
        private const val SET_DEFAULT = 0
        private const val SET_BACK = 1
        private const val SET_IMAGE_BACK = 2

        @JvmStatic
        fun setDefault() = IndicatorEvent(SET_DEFAULT)

        @JvmStatic
        fun setBack() = IndicatorEvent(SET_BACK)

        @JvmStatic
        fun setImageBack() = IndicatorEvent(SET_IMAGE_BACK)
    }

    /**
     * No isDefault check exists, and both checks are false for the default action and for any
     * unknown code.
     */
    val isBack
        get() = action == SET_BACK

    val isImageBack
        get() = action == SET_IMAGE_BACK

}
