package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * Receives the id of the icon picked in the icon list.
 */
public interface TrackersIconRowClicked {
    void iconClicked(String iconId);
}
