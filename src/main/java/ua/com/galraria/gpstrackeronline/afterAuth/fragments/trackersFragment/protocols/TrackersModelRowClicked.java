package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * Passes both id and display name, so the receiver need not look up the name.
 */
public interface TrackersModelRowClicked {
    void modelClicked(String id, String name);
}
