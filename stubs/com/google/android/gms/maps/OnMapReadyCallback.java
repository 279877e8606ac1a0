/*
 * Stand-in for Google Maps' OnMapReadyCallback: the real maps library needs Google Play services,
 * absent here. SupportMapFragment.getMapAsync calls it with the fragment's GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
