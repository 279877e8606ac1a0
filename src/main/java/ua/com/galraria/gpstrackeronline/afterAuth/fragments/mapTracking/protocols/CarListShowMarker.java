/*
 * Callback for a selected or long-selected map marker, keyed by imei.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols;

public interface CarListShowMarker {
    public void markerSelected(String imei);
    public void markerLongSelected(String imei);
}
