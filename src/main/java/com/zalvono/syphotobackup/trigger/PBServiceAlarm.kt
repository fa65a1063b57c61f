/*
 * Sets and cancels two wake-up alarms that fire broadcasts into PBBroadcastReceiver: a
 * service-alive check one hour ahead, and an auto-retry after a given number of seconds. Both
 * PendingIntents share request code 1 but differ in action, so they stay distinct. Each cancel
 * rebuilds an equal PendingIntent to match its alarm.
 */
package com.zalvono.syphotobackup.trigger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.zalvono.syphotobackup.core.SyPhotoBackup
import java.util.Calendar

object PBServiceAlarm {
    private val alarmManager: AlarmManager =
        SyPhotoBackup.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private const val REQUEST_CODE = 1

    fun setCheckServiceAliveAlarm() {
        cancelCheckServiceAliveAlarm()
        val calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()

            // Adds one hour to now, e.g. 10:15 becomes 11:15.
            add(Calendar.HOUR, 1)
        }
        // RTC_WAKEUP wakes the device and AllowWhileIdle lets the alarm fire in Doze, though the
        // exact time may slip.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            getCheckServiceAliveIntent()
        )
    }

    private fun getCheckServiceAliveIntent(): PendingIntent {
        return Intent(
            SyPhotoBackup.appContext, PBBroadcastReceiver::class.java
        ).apply {
            action = PBBroadcastReceiver.CHECK_SERVICE_ALIVE
        }.toPendingIntent()
    }

    fun cancelCheckServiceAliveAlarm() {
        alarmManager.cancel(getCheckServiceAliveIntent())
    }

    /**
     * No cancel comes first here, because a new alarm with an equal PendingIntent replaces the
     * pending one. Zero or negative seconds give a past time, which fires at once.
     */
    fun setAutoRetryAlarm(
        second: Int
    ) {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()

            add(Calendar.SECOND, second)
        }
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            getAutoRetryIntent()
        )
    }

    private fun getAutoRetryIntent(): PendingIntent {
        return Intent(
            SyPhotoBackup.appContext, PBBroadcastReceiver::class.java
        ).apply {
            action = PBBroadcastReceiver.SERVICE_AUTO_RETRY
        }.toPendingIntent()
    }

    fun cancelAutoRetryAlarm() {
        alarmManager.cancel(getAutoRetryIntent())
    }

    private fun Intent.toPendingIntent(): PendingIntent {
        return PendingIntent.getBroadcast(
            SyPhotoBackup.appContext,
            REQUEST_CODE,
            this,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
