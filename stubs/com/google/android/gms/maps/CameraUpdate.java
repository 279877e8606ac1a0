/*
 * Stand-in for Google Maps' CameraUpdate: the real maps library needs Google Play services, absent
 * here. One camera move, applied by GoogleMap against the map view's size in a Web-Mercator world
 * of 256-px tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    // The zoom range of a normal map.
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.target = null;
        this.zoom = 0;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move, for a map view of width x height px. Tilt and bearing stay.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target, clampZoom(zoom), current.tilt, current.bearing);
        }
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        if (east < west) {
            // The bounds cross the 180th meridian.
            east += 1.0;
        }
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        // A padding that leaves no room is taken as a 1 px box, which gives the smallest zoom.
        double fitWidth = Math.max(1, width - 2 * padding);
        double fitHeight = Math.max(1, height - 2 * padding);
        // At zoom z the world is 256 * 2^z px wide; take the largest z at which both spans fit.
        // A single point has no span and gets the largest zoom.
        double zoomX = Math.log(fitWidth / (Projection.TILE_SIZE * (east - west))) / Math.log(2);
        double zoomY = Math.log(fitHeight / (Projection.TILE_SIZE * (south - north))) / Math.log(2);
        LatLng centre = new LatLng(Projection.latitudeOf((north + south) / 2.0),
                (west + east) / 2.0 * 360.0 - 180.0);
        return new CameraPosition(centre, clampZoom((float) Math.min(zoomX, zoomY)), current.tilt,
                current.bearing);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
