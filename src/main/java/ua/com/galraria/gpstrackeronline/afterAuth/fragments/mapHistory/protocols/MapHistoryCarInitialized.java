/*
 * Callback fired once the car list fragment has built its view.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.protocols;

public interface MapHistoryCarInitialized {
    void carInitialized();
}
