/*
 * Holds the app name resource, icon resource and icon colour used for notifications; subclasses
 * can supply intents for two events.
 */
package com.zalvono.syphotobackup.core

import android.content.Intent

abstract class NotificationConfig(private val appNameResId: Int, private val iconResId: Int, private val iconColor: Int = 0) {

    companion object {
        const val PB_ACTION_ENTER_VIEW = "pb_action_enter_view"
    }

    fun getAppNameResId() : Int {
        return appNameResId
    }

    fun getIconResId() : Int {
        return iconResId
    }

    fun getIconColor() : Int {
        return iconColor
    }

    /**
     * Both intent hooks return null unless a subclass overrides them.
     */
    open fun getOnNewSourceFoundIntent(): Intent? {
        return null
    }

    open fun getOnPhotoBackupTimeoutIntent(): Intent? {
        return null
    }

}
