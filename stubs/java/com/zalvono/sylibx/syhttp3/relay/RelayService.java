// Stand-in for the maker's syhttp3 library (not available): RelayService, the background work
// that keeps the record of the logged-in relay ID up to date (RelayManager) when connectivity
// changes or the app comes to the foreground (actions CONNECTIVITY_ACTION and
// com.zalvono.sylib.syhttp3.UPDATE_RELAY) and passes the outcome to the app's subclass: a record
// moved to a new real URL, or a failure; com.zalvono.sylib.PUNCH_IDLE_TIMEOUT reports an idle
// punch.
package com.zalvono.sylibx.syhttp3.relay;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.zalvono.sylibx.syhttp3.relay.ping.DefaultServicePingBuilder;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.URL;

public abstract class RelayService extends JobIntentService {
    private static final String TAG = "RelayService";
    public static final String ACTION_UPDATE_RELAY = "com.zalvono.sylib.syhttp3.UPDATE_RELAY";
    public static final String ACTION_PUNCH_IDLE_TIMEOUT = "com.zalvono.sylib.PUNCH_IDLE_TIMEOUT";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        if (ACTION_PUNCH_IDLE_TIMEOUT.equals(action)) {
            onPunchTimeout(intent.getStringExtra("serverID"), intent.getStringExtra("serviceID"),
                    intent.getIntExtra("port", -1));
            return;
        }
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && !ACTION_UPDATE_RELAY.equals(action)) {
            return;
        }
        RelayRecordKey key = getRelayRecordKey();
        if (key == null || !RelayUtil.isQuickConnectId(key.getServerId())) {
            return;
        }
        RelayRecord oldRecord = RelayUtil.getRelayRecord(key);
        if (oldRecord == null || oldRecord.getRealURL() == null) {
            // nothing resolved to keep up; the next request resolves the ID
            return;
        }
        // A network change resolves the ID again; a return to the foreground first pings the
        // record in use and resolves again only when it does not answer.
        boolean networkChanged = ConnectivityManager.CONNECTIVITY_ACTION.equals(action);
        try {
            RelayRecord newRecord = RelayManager.getInstance().fetchRealURL(key, new DefaultServicePingBuilder(),
                    !networkChanged, networkChanged);
            URL oldURL = oldRecord.getRealURL();
            URL newURL = newRecord == null ? null : newRecord.getRealURL();
            if (newURL != null && !oldURL.toString().equals(newURL.toString())) {
                try {
                    onConnectivityChanged(key, oldRecord, newRecord);
                } catch (RuntimeException e) {
                    // the subclass rejects what it cannot handle by throwing; the new record stays
                    Log.e(TAG, "onConnectivityChanged failed", e);
                }
            }
        } catch (IOException e) {
            onConnectFail(e, key, oldRecord);
        }
    }

    /** Called after the record of key moved to a new real URL. */
    public abstract void onConnectivityChanged(RelayRecordKey relayRecordKey, RelayRecord oldRecord, RelayRecord newRecord);

    /** Called when the record of key could not be resolved again. */
    public void onConnectFail(IOException ioException, RelayRecordKey relayRecordKey, RelayRecord relayRecord) {
    }

    public void onPunchTimeout(String serverId, String deviceId, int serverPort) {
    }

    /** The key of the relay record in use, or null. */
    public abstract RelayRecordKey getRelayRecordKey();
}
