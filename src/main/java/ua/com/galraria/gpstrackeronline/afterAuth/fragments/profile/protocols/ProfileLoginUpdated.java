/*
 * Single no-argument callback, loginUpdated, for implementers to be notified through.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfileLoginUpdated {
    public void loginUpdated();
}
