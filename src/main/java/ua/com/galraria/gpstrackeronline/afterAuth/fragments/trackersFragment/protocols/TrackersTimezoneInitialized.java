package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * A ready signal with no arguments; the receiver pulls any data it needs itself.
 */
public interface TrackersTimezoneInitialized {
    void timezoneInitialized();
}
