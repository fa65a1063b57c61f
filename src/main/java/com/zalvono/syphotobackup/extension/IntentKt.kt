@file:JvmName("IntentKt")

package com.zalvono.syphotobackup.extension

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.zalvono.syphotobackup.util.SdkVerUtils

/**
 * Creates an activity [PendingIntent]; on SDK 34 and above its creator is allowed to start the activity
 * from the background.
 */
fun Intent.createActivityPendingIntent(context: Context, flags: Int): PendingIntent {
    var activityOptions: Bundle? = null
    // The background start mode exists only from SDK 34. Older versions pass null options.
    if (SdkVerUtils.isSdk34()) {
        activityOptions = ActivityOptions.makeBasic().apply {
            pendingIntentCreatorBackgroundActivityStartMode = ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
        }.toBundle()
    }
    // The request code is always 0, so PendingIntents for matching intents are shared, and flags
    // decide whether they are updated or replaced.
    return PendingIntent.getActivity(context, 0, this, flags, activityOptions)
}
