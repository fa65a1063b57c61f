package com.zalvono.DSfile;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for a device with Google Play services: Robolectric's device has no such
 * package, so the availability check the app makes reports it present.
 */
@Implements(GoogleApiAvailabilityLight.class)
public class ShadowPlayServices {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
