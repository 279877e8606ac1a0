/*
 * Callback that passes one string, number, to phoneUpdated implementers.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfilePhoneUpdated {
    public void phoneUpdated(String number);
}
