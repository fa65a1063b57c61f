/*
 * Wraps the platform's Wi-Fi multicast lock in a BroadcastLocker, or returns an empty locker when
 * the system gives no Wi-Fi service, so callers can acquire and release without null checks.
 */
package com.zalvono.lib.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Makes the {@link BroadcastLocker}s of the local-network search.
 */
public class BroadcastLockerFactory {

    /**
     * Tag the system attaches to the lock.
     */
    private static final String LOCK_TAG = "com.zalvono.lib.findhost";

    private BroadcastLockerFactory() {
    }

    /**
     * A Wi-Fi multicast lock; on a device without Wi-Fi a lock that does nothing.
     */
    public static BroadcastLocker getMulticastLock(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return new BroadcastLocker() {
                @Override
                public void acquire() {
                }

                @Override
                public void release() {
                }
            };
        }
        final WifiManager.MulticastLock lock = wifi.createMulticastLock(LOCK_TAG);
        // Not reference-counted, so several acquire calls are undone by a single release and
        // callers need not keep a matching count.
        lock.setReferenceCounted(false);
        return new BroadcastLocker() {
            @Override
            public void acquire() {
                lock.acquire();
            }

            @Override
            public void release() {
                if (lock.isHeld()) {
                    lock.release();
                }
            }
        };
    }
}
