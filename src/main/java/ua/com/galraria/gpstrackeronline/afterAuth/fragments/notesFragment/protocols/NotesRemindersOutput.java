package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesRemindersOutput {
    /**
     * Reports the chosen reminder period as an int. This interface does not define its unit.
     */
    void remindClicked(int period);
}
