/*
 * Declares a single callback, reminderInitialized, which takes no arguments and passes no values.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesRemindersInitialized {
    void reminderInitialized();
}
