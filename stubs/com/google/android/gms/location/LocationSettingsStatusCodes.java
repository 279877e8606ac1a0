/*
 * Stand-in for play-services-location's LocationSettingsStatusCodes: the real library needs Google
 * Play services, absent here. RESOLUTION_REQUIRED (6) is inherited from the real CommonStatusCodes.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8503;

    private LocationSettingsStatusCodes() {
    }
}
