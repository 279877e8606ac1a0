package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols;

import org.json.JSONObject;

/**
 * Row callbacks: carClicked gets the row's whole JSON, and helpClicked gets only its sn.
 */
public interface TrackersCarRowClicked {
    void carClicked(JSONObject carJson);
    void helpClicked(String sn);
}
