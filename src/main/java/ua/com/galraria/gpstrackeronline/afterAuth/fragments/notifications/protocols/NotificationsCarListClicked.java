/*
 * Callback for a picked car row, passing the row's display name and tracker sn.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols;

public interface NotificationsCarListClicked {
    void rowCarClicked(String carName, String carSn);
}
