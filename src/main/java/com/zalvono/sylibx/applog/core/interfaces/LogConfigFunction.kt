package com.zalvono.sylibx.applog.core.interfaces

import com.elvishew.xlog.Logger

/**
 * Configures the builder of a forked logger, see SyLog.fork. A SAM interface, so Java callers can
 * pass a lambda.
 */
fun interface LogConfigFunction {
    fun onConfigLogger(builder: Logger.Builder)
}
