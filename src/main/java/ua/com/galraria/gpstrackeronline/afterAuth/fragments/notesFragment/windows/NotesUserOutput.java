/*
 * Callbacks for a user row tap and user list creation.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

import org.json.JSONArray;

public interface  NotesUserOutput {
    void userClicked(JSONArray user);
    void userInitialized();
}
