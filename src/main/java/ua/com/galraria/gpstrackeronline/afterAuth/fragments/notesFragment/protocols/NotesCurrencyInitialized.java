/*
 * Declares a single callback, currencyInitialized, which takes no arguments and passes no values.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesCurrencyInitialized {
    void currencyInitialized();
}
