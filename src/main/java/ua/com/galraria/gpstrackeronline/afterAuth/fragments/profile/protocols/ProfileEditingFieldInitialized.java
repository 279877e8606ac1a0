/*
 * Single no-argument callback, editingInitialized, for implementers to be notified through.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfileEditingFieldInitialized {
    public void editingInitialized();
}
