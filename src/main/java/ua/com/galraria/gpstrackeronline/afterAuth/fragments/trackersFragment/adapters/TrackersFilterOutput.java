/*
 * Callbacks that report a trackers filter being initialized and then confirmed.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters;

public interface TrackersFilterOutput {
    void filterInitialized();
    void filterConfirmed();
}
