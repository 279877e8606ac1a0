/*
 * Stand-in for play-services-location's LocationServices: the real fused provider needs Google Play
 * services, absent here, and never completes. Hands out the clients below, which use the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
