package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * Receives only the id of the picked timezone.
 */
public interface TrackersTimezoneRowClicked {
    void rowClicked(String id);
}
