/*
 * Callback for a picked notification type row, passing its label and type key.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols;

public interface NotificationsTypeListClicked {
    void rowTypeClicked(String typeName, String type);
}
