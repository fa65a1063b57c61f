/*
 * Checks that starting the process, before any screen opens, registers the connectivity receiver
 * and initializes Fresco; AppTestBase's @Before methods start the process.
 */
package com.zalvono.DSfile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

/** Job 1: what the application sets up when the process starts, before any screen. */
public class AppStartTest extends AppTestBase {

    @Test
    public void theApplicationWiresUpItsReceiversAndImageLoader() {
        boolean connectivityReceiver = false;
        // Robolectric lists every receiver registered on the application, and only a
        // ConnectivityReceiver whose filter holds both actions counts.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ConnectivityReceiver
                    && wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    && wrapper.getIntentFilter().hasAction("com.zalvono.sylib.syhttp3.UPDATE_RELAY")) {
                connectivityReceiver = true;
            }
        }
        assertTrue(connectivityReceiver);
        // Fresco must already be initialized at this point, though no screen has been started.
        assertTrue(Fresco.hasBeenInitialized());
    }
}
