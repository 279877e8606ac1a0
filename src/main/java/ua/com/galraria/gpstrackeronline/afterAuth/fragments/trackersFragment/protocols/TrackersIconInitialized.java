package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * FragmentIconList fires this at the end of onCreateView, after its views exist.
 */
public interface TrackersIconInitialized {
    void iconsInitialized();
}
