package com.zalvono.sylibx.applog.core.printer

import com.elvishew.xlog.printer.Printer
import com.zalvono.sylibx.applog.core.SyLog

/**
 *
 * Printer decorator that only prints while [SyLog] is enabled.
 *
 */
class SyEnableAwarePrinter(private val printer: Printer) : Printer {

    override fun println(logLevel: Int, tag: String?, msg: String?) {
        // The flag is checked on every call, so toggling SyLog.enabled takes effect at once.
        if (!SyLog.enabled) return
        printer.println(logLevel, tag, msg)
    }
}
