/*
 * Stand-in for Google Maps' CameraPosition: the real maps library needs Google Play services,
 * absent here. An immutable camera state: the point at the centre of the view, the zoom level
 * (the world is 256 * 2^zoom px wide), tilt and bearing in degrees.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt
                + ", bearing=" + bearing + "}";
    }
}
