/*
 * Callback through which a users list passes the tapped user's JSON array.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters;

import org.json.JSONArray;

public interface NoteUserOutput  {

    public void userClicked(JSONArray user);
}
