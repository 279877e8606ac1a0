package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NoteFilterOutput {
    /**
     * Range bounds arrive as plain strings. This interface does not fix their format.
     */
    void confirmTapped(String from, String to);
    /**
     * Separate no-argument signal that the filter has finished setting up.
     */
    void filterInitialized();
}
