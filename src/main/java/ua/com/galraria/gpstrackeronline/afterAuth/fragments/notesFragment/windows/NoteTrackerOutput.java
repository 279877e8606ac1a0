/*
 * Callbacks for a tracker row tap and tracker list creation.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

import org.json.JSONObject;

public interface NoteTrackerOutput {
    void trackerClicked(JSONObject tracker);
    void trackerInitialized();
}
