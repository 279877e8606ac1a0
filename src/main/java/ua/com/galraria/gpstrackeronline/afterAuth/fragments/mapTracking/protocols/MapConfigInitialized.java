/*
 * Callback for when the settings panel is ready and when a setting needs the map redrawn.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols;

public interface MapConfigInitialized {
    public void mapConfigInitialized ();
    public void updateMap();
}
