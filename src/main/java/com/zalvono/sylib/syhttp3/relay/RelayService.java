/*
 * Re-resolves the real address of each stored relay record in the background when a connectivity
 * broadcast or an update-relay intent arrives. onHandleIntent filters the intent, creates a fresh
 * HTTP client, manager and Gson for the run, then dispatches on the action. checkQuickConnect runs
 * one task per usable record on a completion service and waits for all of them. Each task may
 * first ping the current address; otherwise it fetches a new record, stores it and reports old and
 * new to the subclass through onConnectivityChanged. A punch idle timeout intent goes straight to
 * the onPunchTimeout hook.
 */
package com.zalvono.sylib.syhttp3.relay;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.sylib.syhttp3.relay.utils.RelayExecutors;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.relay.vos.PingPongVo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Subclasses pass the worker thread name to IntentService and must implement
 * onConnectivityChanged; onConnectFail and onPunchTimeout do nothing unless overridden.
 */
public abstract class RelayService extends IntentService {
    private final static String TAG = RelayService.class.getSimpleName();

    public RelayService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, an empty action or a true noConnectivity extra ends the call before any
        // network work is attempted.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (intent.getBooleanExtra("noConnectivity", false)) {
            return;
        }

        // These fields are set before dispatch and read by every task of this run, including tasks
        // on executor threads.
        mHttpClient = new OkHttpClient();
        mRelayManager = RelayManager.getInstance();
        mGson = new Gson();

        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                Log.d(TAG, "resolve quick connect");
                checkQuickConnect(false);
                break;

            case "com.zalvono.sylib.syhttp3.UPDATE_RELAY":
                Log.d(TAG, "resolve quick connect with check connection");
                checkQuickConnect(true);
                break;

            case "com.zalvono.sylib.PUNCH_IDLE_TIMEOUT":
                Log.d(TAG, "punch daemon idle timeout occurs");
                // A missing port extra arrives as -1, and missing string extras arrive as null.
                onPunchTimeout(intent.getStringExtra("serverID"), intent.getStringExtra("serviceID"), intent.getIntExtra("port", -1));
                break;

            default:
                break;
        }
    }

    private OkHttpClient mHttpClient;
    private RelayManager mRelayManager;
    private Gson mGson;

    private void checkQuickConnect(final boolean checkConnection) {
        // shutdownNow in the finally block interrupts any task still running if the wait loop ends
        // early or throws.
        final ExecutorService executor = RelayExecutors.newAsyncTaskExecutor(TAG);

        try {
            CompletionService<RelayRecord> completionService = new ExecutorCompletionService<>(executor);

            Map<String, RelayRecord> recordMap = RelayUtil.getAllRelayRecords();
            // count equals the number of submitted tasks, so the loop below takes exactly that
            // many results; three records with one lacking ping-pong paths give count 2.
            int count = 0;
            for (Map.Entry<String, RelayRecord> entry : recordMap.entrySet()) {
                String serviceId = entry.getKey();
                RelayRecord record = entry.getValue();
                if (TextUtils.isEmpty(serviceId)) {
                    continue;
                }

                if (record == null) {
                    continue;
                }

                if (record.getServiceIds() == null || record.getPingPongPaths() == null) {
                    continue;
                }

                completionService.submit(newCallable(serviceId, record, checkConnection));
                count++;
            }

            // take returns futures in finish order; a task's exception is logged and the loop goes
            // on to the next result, and a null record means quickConnect failed.
            for (int i = 0; i < count; i++) {
                try {
                    Future<RelayRecord> future = completionService.take();
                    RelayRecord record = future.get();
                    if (record != null) {
                        String serviceId = record.getServerId();
                        URL realURL = record.getRealURL();

                        Log.d(TAG, "resolved serviceId: " + serviceId + ", realURL: " + realURL);
                    }
                } catch (InterruptedException e) {
                    String message = e.getMessage();
                    Log.e(TAG, "InterruptedException: " + (message != null ? message : ""));
                } catch (ExecutionException e) {
                    Log.e(TAG, "ExecutionException: ", e);
                }
            }

        } finally {
            executor.shutdownNow();
        }
    }

    private Callable<RelayRecord> newCallable(final String serviceId, final RelayRecord record, final boolean checkConnection) {
        return new Callable<RelayRecord>() {
            @Override
            public RelayRecord call() throws Exception {
                // With checkConnection false the ping is skipped and a new address is always
                // fetched; with true, a current address that still answers is kept unchanged.
                if (checkConnection && pingConnection(serviceId, record)) {
                    URL realURL = record.getRealURL();
                    Log.d(TAG, "connection(" + realURL + ") is still available, skip quick connection.");
                    return record;
                }

                return quickConnect(serviceId, record);
            }
        };
    }

    private boolean pingConnection(String serviceId, RelayRecord record) {
        URL realURL = record.getRealURL();
        if (realURL == null) {
            return false;
        }

        String realPingPongPath = record.getRealPingPongPath();
        if (TextUtils.isEmpty(realPingPongPath)) {
            return false;
        }

        // The client gets 5-second connect and read timeouts, and this replaces the shared field
        // for later calls as well.
        mHttpClient = mHttpClient.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        // The same ping URL is requested once per service ID, and the first success returns true;
        // the method returns false only after every service fails.
        for (String service : record.getServiceIds()) {
            try {
                // getPort returns -1 when the URL has no explicit port, and the URL constructor
                // then uses the protocol's default port.
                URL pingPongURL = new URL(realURL.getProtocol(), realURL.getHost(), realURL.getPort(), realPingPongPath);

                Request request = new Request.Builder().url(pingPongURL).build();
                Response response = mHttpClient.newCall(request).execute();

                InputStream is = response.body().byteStream();
                JsonReader reader = null;
                try {
                    // WebDAV services count as reachable once the request succeeds
                    if (service.equals("webdav_http") || service.equals("webdav_https")) {
                        return true;
                    } else {
                        // Other services must return JSON that parses into PingPongVo and passes
                        // isValidPingPong against the record's second server ID.
                        reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                        PingPongVo vo = mGson.fromJson(reader, PingPongVo.class);

                        if (RelayUtil.isValidPingPong(record.getServerId2(), vo)) {
                            return true;
                        }
                    }
                } finally {
                    // Closing here runs on the early returns as well, so each response is released
                    // before the next attempt.
                    if (reader != null) {
                        reader.close();
                    }
                    response.close();
                }
            } catch (MalformedURLException e) {
                String message = e.getMessage();
                Log.e(TAG, "MalformedURLException: " + (message != null ? message : ""));
            } catch (IOException e) {
                String message = e.getMessage();
                Log.e(TAG, "pingConnection failed: " + (message != null ? message : ""));
            }
        }

        return false;
    }

    private RelayRecord quickConnect(String serviceID, RelayRecord record) {
        try {
            // The copy is taken before fetching so the callback can compare the previous state
            // with the new one.
            RelayRecord oldRecord = RelayRecord.clone(record);
            RelayRecord newRecord = mRelayManager.fetchRealURL(serviceID);

            Log.i(TAG, "old address: " + oldRecord.getRealURL());
            Log.i(TAG, "new address: " + newRecord.getRealURL());
            // The new record is stored before subscribers are told, so they see the persisted
            // state.
            RelayUtil.setRelayRecord(newRecord);

            onConnectivityChanged(serviceID, oldRecord, newRecord);
            return newRecord;
        } catch (IOException e) {
            String message = e.getMessage();
            Log.e(TAG, "quickConnect failed: " + (message != null ? message : ""));
            onConnectFail(e, serviceID, record);
            return null;
        }
    }

    public void onConnectFail(IOException e, String serverID, RelayRecord record) {

    }

    /**
     * Called from an executor thread, not from the service's own worker thread.
     */
    public abstract void onConnectivityChanged(String serverID, RelayRecord oldRecord, RelayRecord newRecord);

    public void onPunchTimeout(String serverID, String serviceID, int port) {

    }
}
