/*
 * Keeps a wake-up alarm that sends the check-alive broadcast to PBBroadcastReceiver, which
 * forwards it to PBService. Setting and cancelling both build the same PendingIntent, with the
 * same target, action and request code 1. That match is what lets cancelServiceAlarm and
 * resetServiceAlarm remove an alarm set earlier.
 */
package com.zalvono.DSfile.photobackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.util.DateUtils;
import com.zalvono.DSfile.util.SynoLog;

import java.util.Calendar;

public class PBServiceAlarm {
    private static PendingIntent getCheckAliveIntent() {
        Intent intent = new Intent(App.getContext(), PBBroadcastReceiver.class);
        intent.setAction(PBBroadcastReceiver.CHECK_SERVICE_ALIVE);
        return PendingIntent.getBroadcast(App.getContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The alarm fires one hour from now. From API 23 it is exact, allowed in idle mode and fires
     * only once, and this method does not re-arm it. Below API 23 it repeats hourly.
     */
    public static void setServiceAlarm() {
        Calendar nextAlarmCalendar = Calendar.getInstance();
        nextAlarmCalendar.add(Calendar.HOUR, 1);

        AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }

        SynoLog.d(PBServiceAlarm.class.getSimpleName(), "Next: " + DateUtils.formatDateTime(nextAlarmCalendar.getTime()));
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmCalendar.getTimeInMillis(), getCheckAliveIntent());
        } else {
            am.setRepeating(AlarmManager.RTC_WAKEUP, nextAlarmCalendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, getCheckAliveIntent());
        }
    }

    public static void cancelServiceAlarm() {
        AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        am.cancel(getCheckAliveIntent());
    }

    /**
     * Cancelling first replaces any pending alarm with one counted from the current time.
     */
    public static void resetServiceAlarm() {
        SynoLog.d(PBServiceAlarm.class.getSimpleName(), "resetServiceAlarm()");
        cancelServiceAlarm();
        setServiceAlarm();
    }
}
