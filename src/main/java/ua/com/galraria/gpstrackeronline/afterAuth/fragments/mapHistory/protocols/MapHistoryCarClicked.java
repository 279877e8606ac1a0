/*
 * Callback that receives the tapped tracker's name, serial and model type.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.protocols;

public interface MapHistoryCarClicked {
    void carClicked(String name, String sn, String type);
}
