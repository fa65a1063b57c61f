package com.zalvono.lib.util;

/**
 * A lock that lets the device receive broadcast or multicast packets while it is held (the Wi-Fi
 * driver otherwise drops them to save power). Made by {@link BroadcastLockerFactory}.
 */
public interface BroadcastLocker {

    void acquire();

    /** Releases the lock if it is held; releasing twice does nothing. */
    void release();
}
