/*
 * Declares a single callback, trackerInitialized, which takes no arguments and passes no values.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesTrackersInitialized {
    void trackerInitialized();
}
