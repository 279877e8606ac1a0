/*
 * Stand-in for Google Maps' UiSettings: the real maps library needs Google Play services, absent
 * here. Keeps the gesture switch the app sets; there are no gestures to act on.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
