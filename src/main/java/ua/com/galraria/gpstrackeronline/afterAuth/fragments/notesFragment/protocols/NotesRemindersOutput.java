package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesRemindersOutput {
    /**
     * Reports the chosen reminder row, which is also the remind code 0 to 3.
     */
    void remindClicked(int remindRow);
}
