/*
 * Turns local broadcasts about a foreground-service timeout, or about a rejected start of a
 * timeout resume, into a flag saved in SharedPreferences plus a notification that opens the task
 * page. Later, onAppForeground reads the flag and tries to resume the paused tasks. It clears the
 * flag and cancels the notification only when that resume succeeds. initialize must run once to
 * register the receiver, and because the flag is persisted it survives until a resume succeeds.
 */
package com.zalvono.DSfile.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.activities.MainActivity;

public final class DownloadTimeoutHelper {

    private static final String PREFERENCES_NAME = "download_timeout";
    private static final String KEY_HAS_PENDING_TASKS = "has_pending_tasks";
    private static final int NOTIFICATION_ID =  2082;
    private static final int PENDING_INTENT_REQUEST_CODE =  2082;
    /**
     * Guards initialize so that repeated calls never register a second receiver.
     */
    private static boolean initialized = false;

    private DownloadTimeoutHelper() {}

    public static synchronized void initialize(Context context) {
        if (initialized) return;

        // The receiver captures the application context, not the caller's, so it does not keep an
        // activity alive.
        Context appContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter("fgs_timeout");
        filter.addAction("fgs_start_rejected");

        LocalBroadcastManager.getInstance(appContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (shouldOfferRecovery(intent)) {
                    markPending(appContext);
                    showTimeoutNotification(appContext);
                }
            }
        }, filter);
        initialized = true;
    }

    /**
     * A timeout counts only when its "paused_task_count" extra is above zero; a missing extra
     * reads as 0, so it is ignored. A rejected start counts only when its "action" extra is
     * "resume_timeout_tasks". Any other action returns false.
     */
    private static boolean shouldOfferRecovery(Intent intent) {
        String action = intent.getAction();
        if ("fgs_timeout".equals(action)) {
            return intent.getIntExtra("paused_task_count", 0) > 0;
        }

        return "fgs_start_rejected".equals(action) &&
                "resume_timeout_tasks".equals(
                        intent.getStringExtra("action"));
    }

    /**
     * Returns at once when no pending flag is stored. If resumeTimeoutTasks returns false, the
     * flag and the notification are both kept, so the next foreground call tries again.
     */
    public static void onAppForeground(Context context) {
        Context appContext = context.getApplicationContext();
        if (!getPreferences(appContext).getBoolean(KEY_HAS_PENDING_TASKS, false)) {
            return;
        }

        if (DownloadServiceIntentUtils.resumeTimeoutTasks(appContext)) {
            getPreferences(appContext).edit().remove(KEY_HAS_PENDING_TASKS).apply();
            appContext.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        }
    }

    private static void markPending(Context context) {
        getPreferences(context).edit().putBoolean(KEY_HAS_PENDING_TASKS, true).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void showTimeoutNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Common.ACTION_MAIN)
                .putExtra(Common.KEY_SELECT_PAGE, MainActivity.MODE_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code. CLEAR_TOP with SINGLE_TOP reuses a MainActivity that is already running
        // instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PENDING_INTENT_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, Common.NOTI_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(context.getColor(R.color.primary_color))
                .setContentTitle(context.getString(R.string.fgs_timeout_notification_title))
                .setContentText(context.getString(R.string.fgs_timeout_notification_content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .build();

        // The channel is made sure to exist before notify, since a notification posted to a
        // missing channel is not shown on Android 8 and later.
        Utils.createNotificationChannelIfAbsent(context);
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }
}
