package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

/**
 * Uses one separate call per action instead of a flag.
 */
public interface TrackersSettingOutput {
    void sendBlockApi();
    void sendUnblockApi();
}
