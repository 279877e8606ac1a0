/*
 * Holds a GpsClusterCar and a GpsClusterLabel together as one group, with a constructor taking a
 * context and JSON data.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.clusterItem;

import android.content.Context;

import org.json.JSONObject;

public class GpsClusterGroup {
    GpsClusterCar clusterCar;
    GpsClusterLabel clusterLabel;

    public GpsClusterGroup(Context cont, JSONObject data){
    }
}
