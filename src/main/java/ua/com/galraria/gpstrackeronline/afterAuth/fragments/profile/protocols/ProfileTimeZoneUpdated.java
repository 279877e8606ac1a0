/*
 * Callback that passes one zone string to timeZoneUpdated implementers.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfileTimeZoneUpdated {
    public void timeZoneUpdated(String zone);
}
