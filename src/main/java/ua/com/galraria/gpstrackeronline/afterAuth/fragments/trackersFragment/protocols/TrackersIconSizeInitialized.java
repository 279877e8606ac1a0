package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * FragmentIconSizeList fires this at the end of onCreateView, after its adapter is set.
 */
public interface TrackersIconSizeInitialized {
    void iconSizeInitialized();
}
