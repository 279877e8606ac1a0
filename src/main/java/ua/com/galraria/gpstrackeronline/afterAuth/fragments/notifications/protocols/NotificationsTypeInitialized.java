/*
 * Callback the type list window fires once its view and list adapter exist.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols;

public interface NotificationsTypeInitialized {
    void typeListInitialized();
}
