/*
 * Declares a callback that plays audio identified by a file name.
 */
package com.zalvono.DSfile

interface AudioPlay {
    fun playAudio(fileName: String)
}
