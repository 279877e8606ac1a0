/*
 * Stand-in for play-services-location's FusedLocationProviderClient: the real one needs Google Play
 * services, absent here, and its tasks never complete. This one hands on to the platform's
 * LocationManager for the fixes. Without a location permission it throws SecurityException, as
 * LocationManager does on a device.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The last known fix of the GPS provider, else the network one, else the passive one; null
     * when none has a fix.
     */
    public Task<Location> getLastLocation() {
        checkPermission();
        LocationManager manager = locationManager();
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        return Tasks.forResult(location);
    }

    /**
     * Registers with the GPS provider for PRIORITY_HIGH_ACCURACY, else the network provider, no
     * more often than the fastest interval. Each fix goes to the callback on the looper; after
     * numUpdates fixes the registration ends. A callback registered again replaces its earlier
     * registration.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                             Looper looper) {
        checkPermission();
        removeLocationUpdates(callback);
        final int numUpdates = request.numUpdates;
        LocationListener listener = new LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                // Fixes already queued when the registration ended are dropped.
                if (callback.listener != this) {
                    return;
                }
                delivered++;
                if (delivered >= numUpdates) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationManager manager = locationManager();
        manager.requestLocationUpdates(provider, request.fastestInterval, 0f, listener, looper);
        callback.manager = manager;
        callback.listener = listener;
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        if (callback.listener != null) {
            callback.manager.removeUpdates(callback.listener);
            callback.manager = null;
            callback.listener = null;
        }
        return Tasks.forResult(null);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Robolectric's LocationManager does not check permissions, so the check of the device's
     * LocationManager is made here: either location permission will do.
     */
    private void checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("uid does not have " + Manifest.permission.ACCESS_COARSE_LOCATION
                    + " or " + Manifest.permission.ACCESS_FINE_LOCATION + ".");
        }
    }
}
