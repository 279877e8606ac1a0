/*
 * Single no-argument callback, passComUpdated; it passes no data to implementers.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfilePassComUpdated {
    public void passComUpdated();
}
