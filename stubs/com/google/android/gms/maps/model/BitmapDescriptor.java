/*
 * Stand-in for Google Maps' BitmapDescriptor: the real one is only made once Google Play services
 * have initialised the maps library, absent here. It simply holds the marker image.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The image a marker with this icon shows. Not in the real API; for tests.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
