/*
 * Holds a media file's added, taken and modified times, with -1 meaning unknown.
 */
package com.zalvono.syphotobackup.item

data class FileATMTime(
    val addedTime: Long = -1,
    val takenTime: Long = -1,
    val modifiedTime: Long = -1,
)
