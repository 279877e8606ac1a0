/*
 * Declares a single callback, typesInitialized, which takes no arguments and passes no values.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesTypesCostsInitialized {
    void typesInitialized();
}
