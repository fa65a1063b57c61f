package com.zalvono.syphotobackup.util

/**
 * Shared constants for stopping the foreground service.
 */
object FgsStopRule {
    /** Sentinel meaning that no start id is given. */
    const val NO_START_ID: Int = 0
}
