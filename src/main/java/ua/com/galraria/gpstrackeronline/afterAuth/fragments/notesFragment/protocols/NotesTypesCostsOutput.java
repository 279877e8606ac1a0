/*
 * Declares one callback, typesCostsClicked, which passes its single typeCost argument as a string.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

public interface NotesTypesCostsOutput {
    void typesCostsClicked(String typeCost);
}
