/*
 * Stand-in for play-services-location's LocationCallback: the real fused provider needs Google Play
 * services, absent here. The app overrides onLocationResult. The callback also holds the
 * LocationManager registration made for it, so that, as with the real provider, any client can
 * remove it.
 */
package com.google.android.gms.location;

import android.location.LocationListener;
import android.location.LocationManager;

public class LocationCallback {
    LocationManager manager;
    LocationListener listener;

    public void onLocationResult(LocationResult result) {
    }
}
