package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesTrackersOutput {
    /**
     * Identifies the chosen tracker by its number, passed as a string.
     */
    void trackerClicked(String trNo);
}
