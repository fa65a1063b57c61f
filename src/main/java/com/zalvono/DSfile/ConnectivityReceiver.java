/*
 * Forwards network-change and relay-update broadcasts to ConnectivityService as queued
 * JobIntentService work. A connectivity change is forwarded only when the broadcast does not
 * report lost connectivity and the active network reports connected. The relay-update action is
 * always forwarded, and other actions are ignored.
 */
package com.zalvono.DSfile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

public class ConnectivityReceiver extends BroadcastReceiver {

    public ConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        Intent data = new Intent(context, ConnectivityService.class);
        data.setAction(action);
        if (intent.getExtras() != null) {
            data.putExtras(intent.getExtras());
        }

        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    return;
                }
                if (!isConnected(context)) {
                    return;
                }
                // The received intent itself is enqueued; both cases use job id 0.
                JobIntentService.enqueueWork(context, ConnectivityService.class, 0, intent);
                break;
            case "com.zalvono.sylib.syhttp3.UPDATE_RELAY":
                JobIntentService.enqueueWork(context, ConnectivityService.class, 0, intent);
                break;
            default:
                break;
        }
    }

    /**
     * No connectivity service, no active network, or any exception while reading it all count as
     * disconnected.
     */
    private boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connMgr) {
            try {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.isConnected();
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
