/*
 * Exposes a debug-build flag that is fixed to false for every caller.
 */
package com.zalvono.DSfile.provider

object ConfigProvider {
    val isDebugBuild: Boolean
        @JvmStatic get() = false
}
