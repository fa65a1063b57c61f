package com.zalvono.DSfile.util

object UnitTestHelper {
    /**
     * Indicates whether the App runs in testing mode.
     */
    @JvmField
    var isTestingMode = false
}
