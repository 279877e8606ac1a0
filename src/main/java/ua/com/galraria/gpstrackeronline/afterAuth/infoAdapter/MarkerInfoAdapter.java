/*
 * Supplies custom info-window contents for map markers: the snippet holds a JSON array of rows
 * shown in a list, and the title holds "lon lat", which drives a reverse-geocoding request for an
 * address line. The address is cached in street for the marker last shown. When a reply brings a
 * new name, the window is reopened so getInfoContents runs again and shows it. Reopening starts
 * one more lookup, whose identical answer ends the cycle.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.infoAdapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;

public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Address last received for currentMarker; it is cleared when the window opens for a different
     * marker, so one marker's street is not shown under another.
     */
    String street = "";

    Marker currentMarker;
    private Context context;
    private RequestQueue queue;

    public MarkerInfoAdapter(Context context) {
        Log.e(GlobalVar.TAG, "Context");
        this.context = context;
    }

    /**
     * Returning null keeps the default window frame, so the map asks getInfoContents for the inner
     * view.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(context).inflate(R.layout.marker_info_adapter, null);

        try {

            // A marker without a snippet gets the default contents.
            if (marker.getSnippet() == null) return null;

            JSONArray array = new JSONArray(marker.getSnippet());

            if (currentMarker == null)
                currentMarker = marker;
            if (!currentMarker.equals(marker)) {
                currentMarker = marker;
                street = "";
            }

            //Fix anchor
            double rotate = (-marker.getRotation()) * (Math.PI / 180);
            // Tilts the window anchor with the marker rotation r so the window sits at the icon's
            // rotated top edge: r=0 gives (0.5, 0), r=180 gives (0.5, 1), r=90 gives (0, 0.5).
            Double anchorX = (0.5 * Math.sin(rotate)) + 0.5;
            Double anchorY = -((0.5 * Math.cos(rotate)) - 0.5);

            marker.setInfoWindowAnchor(new Float(anchorX), new Float(anchorY));

            RecyclerView recyclerView = view.findViewById(R.id.markerInfoRecycle);

            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            recyclerView.setHasFixedSize(true);

            // An empty row array hides both the list and the address line and makes no lookup.
            if (array.length() == 0) {
                view.findViewById(R.id.markerInfoLocation).setVisibility(View.GONE);
                view.findViewById(R.id.markerInfoRecycle).setVisibility(View.GONE);
            } else {
                recyclerView.setAdapter(new PopupAdapter(context, array));


                String s = marker.getTitle();
                // The title is "lon lat" as written by GpsMapPoint, longitude first.
                String arr[] = s.split(" ");
                Double lon = new Double(arr[0]);
                Double lat = new Double(arr[1]);

                Log.e(GlobalVar.TAG, street);

                TextView textView = view.findViewById(R.id.markerInfoLocation);


                view.findViewById(R.id.markerInfoRecycle).setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                // Shows the cached address, empty until the first reply arrives; the lookup below
                // may refresh it.
                textView.setText(street);

                getLocationName(lon, lat);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    void getLocationName(Double lon, Double lat) {
        // One queue serves every lookup: each queue starts worker threads of its own.
        if (queue == null)
            queue = Volley.newRequestQueue(this.context);
        // A reply that comes after another marker's window opened is not that marker's street.
        final Marker marker = currentMarker;

        String url = GlobalVar.geocoder + "reverse.php?lon=" + lon + "&lat="+ lat + "&format=json&&accept-language=ru" ;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject _data = new JSONObject(response);
                    if (!marker.equals(currentMarker)) return;

                    // An unchanged name stops here; without this check each reopen would fetch and
                    // reopen again without end.
                    if (street.equals(_data.getString("display_name"))) return;

                    street = _data.getString("display_name");
                    currentMarker.showInfoWindow();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A failed lookup is ignored, and the window keeps the last cached address.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        queue.add(stringRequest);
    }
}
