/*
 * Declares one callback, currencyClicked, which hands the chosen currency over as a plain string.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesCurrencyOutput {
    void currencyClicked(String currency);
}
