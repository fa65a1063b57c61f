/*
 * An event that asks for a back action, either local or general, built through the two factory
 * methods.
 */
package com.zalvono.DSfile.events

class BackEvent(
    val action: Int
) {

    companion object {
        private const val DO_BACK_LOCAL = 0
        private const val DO_BACK_GENERAL = 1

        @JvmStatic
        fun doBackGeneral() = BackEvent(DO_BACK_GENERAL)

        @JvmStatic
        fun doBackLocal() = BackEvent(DO_BACK_LOCAL)
    }

    /**
     * This is false for the general action and for any other code passed to the public
     * constructor.
     */
    val isLocal: Boolean
        get() = action == DO_BACK_LOCAL
}
