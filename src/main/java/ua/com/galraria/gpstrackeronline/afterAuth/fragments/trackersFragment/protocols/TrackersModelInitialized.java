package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * A ready signal with no arguments; the receiver reads whatever state it needs.
 */
public interface TrackersModelInitialized {
    void modelInitialized();
}
