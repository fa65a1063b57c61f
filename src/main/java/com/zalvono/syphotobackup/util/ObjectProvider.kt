package com.zalvono.syphotobackup.util

import android.os.Handler
import android.os.Looper

// ObjectProvider provides the system time and posts work to the main thread.
object ObjectProvider {

    @JvmStatic
    fun provideSystemTime(): Long {
        return System.currentTimeMillis()
    }

    @JvmStatic
    fun postToMainThread(action: () -> Unit) {
        // A new handler is made on each call, and the action always runs later on the main looper,
        // even when called from the main thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post(action)
    }
}
