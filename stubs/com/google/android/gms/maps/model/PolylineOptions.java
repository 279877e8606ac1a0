/*
 * Stand-in for Google Maps' PolylineOptions: the real maps library needs Google Play services,
 * absent here. Collects the points, colour and width of a line for GoogleMap.addPolyline; the
 * defaults are the real ones (black, 10 px).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10.0f;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
