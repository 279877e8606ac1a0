/*
 * Callback signalling that the filter panel has filled its type and date labels.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols;

public interface NotificationsFilterInitialized {
    void filterInitialized();
}
