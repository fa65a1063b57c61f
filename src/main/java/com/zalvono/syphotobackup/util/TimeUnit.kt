/*
 * Two time units, with no conversion logic of their own.
 */
package com.zalvono.syphotobackup.util

enum class TimeUnit {
    SECONDS, MILLISECONDS
}
