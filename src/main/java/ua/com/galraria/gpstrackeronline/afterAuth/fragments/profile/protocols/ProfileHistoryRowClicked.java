/*
 * Receives the full JSON object of the row tapped in ProfileHistoryAdapters.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

import org.json.JSONObject;

public interface ProfileHistoryRowClicked {
    public void rowClicked(JSONObject row);
}
