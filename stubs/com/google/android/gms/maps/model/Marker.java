/*
 * Stand-in for Google Maps' Marker: the real maps library needs Google Play services, absent here.
 * Keeps the marker's state (position, icon, rotation, anchors, alpha, tag, title, snippet,
 * z-index, visibility) and its info window: showInfoWindow asks the map's InfoWindowAdapter for the
 * window's view and keeps it. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0.0f;
    private float alpha;
    private boolean flat;
    private Object tag;
    private String title;
    private String snippet;
    private float zIndex;
    private boolean visible = true;
    private boolean infoWindowShown;
    private View infoWindowView;
    private boolean removed;

    /**
     * Made by GoogleMap.addMarker, which also puts the marker on the map.
     */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.alpha = options.alpha;
        this.rotation = options.rotation;
        this.flat = options.flat;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        this.position = latlng;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
    }

    /**
     * The icon last set, or null for the default marker. Not in the real API; for tests.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    /**
     * Horizontal anchor, as a fraction of the icon width. Not in the real API; for tests.
     */
    public float getAnchorU() {
        return anchorU;
    }

    /**
     * Vertical anchor, as a fraction of the icon height. Not in the real API; for tests.
     */
    public float getAnchorV() {
        return anchorV;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        this.infoWindowAnchorU = anchorU;
        this.infoWindowAnchorV = anchorV;
    }

    /**
     * Not in the real API; for tests.
     */
    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    /**
     * Not in the real API; for tests.
     */
    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isFlat() {
        return flat;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * As on the real map: the adapter's getInfoWindow view is used, else its getInfoContents view;
     * when both are null the default window shows the title, so a marker without a title gets no
     * window. Only one window is open on a map: opening this one closes any other.
     */
    public void showInfoWindow() {
        if (removed) {
            return;
        }
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        if (view == null && title == null) {
            hideInfoWindow();
            return;
        }
        for (Marker other : map.getMarkers()) {
            if (other != this) {
                other.hideInfoWindow();
            }
        }
        infoWindowView = view;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindowView = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * The view the InfoWindowAdapter gave for the open info window; null when the window is closed
     * or shows the default title/snippet window. Not in the real API; for tests.
     */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /**
     * Takes the marker off its map (and closes its info window).
     */
    public void remove() {
        hideInfoWindow();
        removed = true;
    }

    /**
     * True once remove() was called; GoogleMap.getMarkers() leaves such markers out. Not in the
     * real API.
     */
    public boolean isRemoved() {
        return removed;
    }
}
