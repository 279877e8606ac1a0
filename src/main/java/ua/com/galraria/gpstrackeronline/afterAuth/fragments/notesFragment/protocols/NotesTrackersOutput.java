package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesTrackersOutput {
    /**
     * Passes the chosen tracker's display name.
     */
    void trackerClicked(String name);
}
