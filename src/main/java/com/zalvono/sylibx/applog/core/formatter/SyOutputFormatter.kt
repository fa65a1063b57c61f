/*
 * Builds the final text of a log entry from the bordered segments, taking only the first three
 * slots (thread name, stack trace, message) and emitting them in the order thread, message, stack
 * trace.
 */
package com.zalvono.sylibx.applog.core.formatter

import com.elvishew.xlog.formatter.border.BorderFormatter
import com.elvishew.xlog.internal.SystemCompat

/**
 *
 * Define how the message is formatted.
 *
 */
class SyOutputFormatter : BorderFormatter {
    override fun format(segments: Array<String>): String {
        var threadName: String? = null
        var stacktrace: String? = null
        var message: String? = null
        for (index in segments.indices) {
            when (index) {
                INDEX_THREAD -> threadName = segments[index]
                INDEX_STACKTRACE -> stacktrace = segments[index]
                INDEX_MESSAGE -> message = segments[index]
            }
            // The loop stops after the message slot, so any extra segments are ignored. For
            // example, [main, at X, hi] gives "main hi", a line separator, then "at X"; a missing
            // slot contributes nothing.
            if (index >= INDEX_MESSAGE) break
        }
        return "${if (threadName == null) "" else "$threadName "}" +
               "${message ?: ""}" +
               "${if (stacktrace == null) "" else SystemCompat.lineSeparator + stacktrace}"
    }

    companion object {
        private const val INDEX_THREAD = 0
        private const val INDEX_STACKTRACE = 1
        private const val INDEX_MESSAGE = 2
    }
}
