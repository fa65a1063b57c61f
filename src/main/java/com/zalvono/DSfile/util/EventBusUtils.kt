/*
 * Registers or unregisters a subscriber with the default EventBus only when its current state
 * needs the change, so repeated calls don't register it twice.
 */
package com.zalvono.DSfile.util

import org.greenrobot.eventbus.EventBus

object EventBusUtils {
    @JvmStatic
    fun registerIfNeed(subscriber: Any) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber)
        }
    }

    @JvmStatic
    fun unRegisterIfNeed(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber)
        }
    }
}
