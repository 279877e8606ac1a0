/*
 * Single no-argument callback, passUpdated; it passes no data to implementers.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfilePassUpdated {
    public void passUpdated();
}
