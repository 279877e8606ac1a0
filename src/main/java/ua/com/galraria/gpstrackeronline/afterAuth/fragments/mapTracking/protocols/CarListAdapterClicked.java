/*
 * Callback for a tapped or long-pressed list row, keyed by its imei string.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols;

public interface CarListAdapterClicked {
    public void rowClicked(String imei);
    public void rowLongClicked(String imei);
}
