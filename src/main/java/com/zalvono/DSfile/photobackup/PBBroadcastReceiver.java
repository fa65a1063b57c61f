/*
 * Filters incoming broadcasts and passes the relevant ones to PBService.enqueueWork, so backup
 * work runs there rather than in the receiver. It accepts an update of this app's own package,
 * boot completion while backup is enabled, new-picture and new-video broadcasts, and the app's own
 * check-alive, ignore-source and add-source actions. Any other action, or an intent with no
 * action, is dropped.
 */
package com.zalvono.DSfile.photobackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalvono.DSfile.util.SynoLog;

public class PBBroadcastReceiver extends BroadcastReceiver {

    private static String COM_ANDROID_CAMERA_NEW_PICTURE = "com.android.camera.NEW_PICTURE";
    private static String ANDROID_HARDWARE_ACTION_NEW_PICTURE = "android.hardware.action.NEW_PICTURE";
    private static String ANDROID_HARDWARE_ACTION_NEW_VIDEO = "android.hardware.action.NEW_VIDEO";

    /**
     * Action set on the alarm broadcast in PBServiceAlarm, so each alarm comes back through
     * onReceive into PBService.
     */
    public static String CHECK_SERVICE_ALIVE = "check_service_alive";

    private static String LOG_TAG = PBBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        SynoLog.d(LOG_TAG, "action = " + action);
        if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // The package-replaced intent carries a package: URI whose scheme-specific part is the
            // package name, so updates of other apps are ignored.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName.equals(context.getPackageName())) {
                PBService.enqueueWork(context, intent);
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (PBConfig.getBackupActivatedPref()) {
                // On Android N and later the MediaStore monitor job is scheduled at boot only if
                // it is not already scheduled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!MediaStoreMonitorJobService.isScheduled(context.getApplicationContext())) {
                        MediaStoreMonitorJobService.scheduleJob(context.getApplicationContext());
                    }
                }

                PBService.enqueueWork(context, intent);
            }
        } else if (action.equals(COM_ANDROID_CAMERA_NEW_PICTURE)
                || action.equals(ANDROID_HARDWARE_ACTION_NEW_PICTURE)
                || action.equals(ANDROID_HARDWARE_ACTION_NEW_VIDEO)
                || action.equals(CHECK_SERVICE_ALIVE)
                || action.equals(PBService.ACTION_IGNORE_SOURCE)
                || action.equals(PBService.ACTION_ADD_SOURCE)) {
            PBService.enqueueWork(context, intent);
        }
    }
}
