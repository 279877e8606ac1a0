package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * Receives the picked timezone offset as stored, without the display "+".
 */
public interface TrackersTimezoneRowClicked {
    void rowClicked(String timezone);
}
