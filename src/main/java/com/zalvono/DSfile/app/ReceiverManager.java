/*
 * Registers broadcast receivers on one Context under unique names so they can later be
 * unregistered by name alone; the map tracks what is currently registered.
 */
package com.zalvono.DSfile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashMap;

public class ReceiverManager {
    private HashMap<String, BroadcastReceiver> mReceiverNameMap = null;
    private Context mContext = null;
    
    public ReceiverManager(Context context) {
        mReceiverNameMap = new HashMap<String, BroadcastReceiver>();
        mContext = context;
    }
    
    /**
     * Rejects a name already in use without registering. The receiver is recorded only after
     * registerReceiver returns, so a failing registration leaves no entry.
     */
    public boolean register(String name, BroadcastReceiver receiver, IntentFilter filter) {
        if (mReceiverNameMap.containsKey(name)) {
            return false;
        }
        
        mContext.registerReceiver(receiver, filter);
        mReceiverNameMap.put(name, receiver);
        return true;
    }
    
    /**
     * Returns false for unknown names; a successful call frees the name for reuse.
     */
    public boolean unregister(String name) {
        if (mReceiverNameMap.containsKey(name)) {
            BroadcastReceiver receiver = mReceiverNameMap.get(name);
            if (receiver != null) {
                mContext.unregisterReceiver(receiver);
                mReceiverNameMap.remove(name);
                return true;
            }
        }
        return false;
    }
}
