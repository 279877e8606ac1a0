/*
 * Single no-argument callback, historyInitialized, for implementers to be notified through.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfileHistoryInitialized {
    public void historyInitialized();
}
