package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * Receives the size value picked in the icon size list.
 */
public interface TrackersIconSizeRowClicked {
    void sizeClicked(String iconSize);
}
