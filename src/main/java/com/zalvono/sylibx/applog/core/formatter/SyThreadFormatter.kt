package com.zalvono.sylibx.applog.core.formatter

import com.elvishew.xlog.formatter.thread.ThreadFormatter

/**
 *
 * Formats the logging thread as its name and id in brackets, e.g. "[main:2]". The result is the
 * thread segment that [SyOutputFormatter] puts in front of the message.
 *
 */
class SyThreadFormatter : ThreadFormatter {
    override fun format(data: Thread?): String {
        if (data == null) return ""
        return "[${data.name}:${data.id}]"
    }
}
