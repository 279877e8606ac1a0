package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * FragmentEditParam passes the typed text first and the param key, such as "overspeed", second.
 */
public interface TrackersParamChanged {
    void paramChanged(String value, String param);
}
