/*
 * Lists the menu entries; MenuFragment.selectedLine highlights the one passed to it.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.menuFragment;

public enum LineSelected {
    Tracking,
    History,
    Profile,
    Notification,
    Trackers,
    Notes
}
