/*
 * Receives the alarm broadcast scheduled by Promotion.setupNotificationAlarm and posts the
 * promotion notification. Broadcasts with any other action are ignored.
 */
package com.zalvono.DSfile.promotion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class PromotionReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Receive broadcast")

        // The action is compared as a string, so a null action falls to the empty branch.
        when (intent.action) {
            Promotion.ACTION_NOTIFY_PROMOTION -> {
                Log.d(TAG, "Show notification")
                Promotion.sendNotification(context)
            }
            else -> {}
        }
    }

    companion object {
        private const val TAG = "PromotionReceiver"
    }
}
