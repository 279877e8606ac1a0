/*
 * Stand-in for play-services-location's LocationSettingsResponse: the real settings check needs
 * Google Play services, absent here. The result of a settings check that passed.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
