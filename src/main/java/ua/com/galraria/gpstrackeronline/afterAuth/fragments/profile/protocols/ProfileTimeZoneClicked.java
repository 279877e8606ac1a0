/*
 * Receives the string of the row tapped in ProfileTimeZonesAdapters.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfileTimeZoneClicked {
    public void rowTimeZoneClicked(String name);
}
