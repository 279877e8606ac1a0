/*
 * Declares a single callback, notesNeedUpdate, which takes no arguments and carries no note data.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesFullNoteOutput {
    void notesNeedUpdate();
}
