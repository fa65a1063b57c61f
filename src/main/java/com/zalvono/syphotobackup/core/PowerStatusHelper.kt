package com.zalvono.syphotobackup.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Tells onPowerChanged when the device is plugged in (true) or unplugged (false), between
 * register and unregister.
 */
internal class PowerStatusHelper(private val onPowerChanged: (Boolean) -> Unit) {

    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_POWER_CONNECTED -> onPowerChanged(true)
                Intent.ACTION_POWER_DISCONNECTED -> onPowerChanged(false)
            }
        }
    }

    /**
     * A second register without unregister does nothing.
     */
    fun register(context: Context) {
        if (registered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        // Both actions are protected system broadcasts, so the receiver needs no export.
        context.registerReceiver(receiver, filter)
        registered = true
    }

    fun unregister(context: Context) {
        if (!registered) return
        registered = false
        context.unregisterReceiver(receiver)
    }
}
