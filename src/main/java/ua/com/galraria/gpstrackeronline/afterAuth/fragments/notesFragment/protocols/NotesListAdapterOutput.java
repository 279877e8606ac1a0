/*
 * Declares one callback, noteClicked, which receives the clicked note as an org.json JSONObject.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

import org.json.JSONObject;

public interface NotesListAdapterOutput {
    void noteClicked(JSONObject note);
}
