package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * trackersNeedUpdate asks for a reload; trackerNeedHelp passes the tracker's sn.
 */
public interface TrackersUpdated {
    void trackersNeedUpdate();
    void trackerNeedHelp(String sn);
}
