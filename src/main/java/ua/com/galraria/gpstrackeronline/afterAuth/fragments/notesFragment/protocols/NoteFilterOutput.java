package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NoteFilterOutput {
    /**
     * The confirmed user id and tracker sn arrive as plain strings.
     */
    void confirmTapped(String user_id, String sn);
    /**
     * Separate no-argument signal that the filter has finished setting up.
     */
    void filterInitialized();
}
