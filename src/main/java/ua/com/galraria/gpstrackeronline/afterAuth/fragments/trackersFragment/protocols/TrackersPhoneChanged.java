package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * FragmentEditPhone passes "" when the field is empty; type is "sim1" or another key.
 */
public interface TrackersPhoneChanged {
    void phoneChanged(String phone, String type);
}
