/*
 * Stand-in for Google Maps' Polyline: the real maps library needs Google Play services, absent
 * here. Keeps the line's points, colour and width until it is removed; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean removed;

    /**
     * Made by GoogleMap.addPolyline, which also puts the line on the map.
     */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Takes the line off its map.
     */
    public void remove() {
        removed = true;
    }

    /**
     * True once remove() was called; GoogleMap.getPolylines() leaves such lines out. Not in the
     * real API.
     */
    public boolean isRemoved() {
        return removed;
    }
}
