/*
 * Single callback announcing that a tracker list is initialized.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

public interface  NotesTrackerOutput {
    void trackerInitialized();
}
