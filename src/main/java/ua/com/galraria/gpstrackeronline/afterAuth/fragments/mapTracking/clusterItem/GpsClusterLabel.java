package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.clusterItem;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.global.my_db;

/**
 * Cluster item that carries only a position. getTitle and getSnippet always return empty strings.
 */
public class GpsClusterLabel implements ClusterItem {

    private LatLng position = new LatLng(0, 0);
    private String title;
    private String snippet;
    public  Integer course = 0;
    private String image = "";
    public my_db my_db = new my_db();

    public Context context;

    public GpsClusterLabel(JSONObject carJSONSObject, Context cont){
        context = cont;
        my_db.init(context);
        setParams(carJSONSObject);
    }

    void setParams(JSONObject data){
        try {
            // The LatLng is built only after both reads succeed. A missing or non-numeric key
            // leaves the previous position, which is (0, 0) for a new item.
            position = new LatLng(data.getDouble("latitude") , data.getDouble("longitude"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The position of this Marker. {@code position} must be non-null.
     */
    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * The title of this Marker. This value may be null.
     */
    @Override
    public String getTitle() {
        return "";
    }

    /**
     * The snippet of this Marker. This value may be null.
     */
    @Override
    public String getSnippet() {
        return "";
    }

}
