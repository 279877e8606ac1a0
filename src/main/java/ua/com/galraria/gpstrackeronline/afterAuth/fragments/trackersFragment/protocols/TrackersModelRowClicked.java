package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * Passes the model's display name and its type; the model id is read from the row selected.
 */
public interface TrackersModelRowClicked {
    void modelClicked(String name, String type);
}
