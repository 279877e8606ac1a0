/*
 * Shows one tracker's recorded route for a single day on a Google map and lets the user step
 * through it with a vertical seek bar. The hidden car list reports back through carInitialized,
 * which picks a tracker and calls init; init calls getHistoryApi once the network is up.
 * onResponse stores the points and stops, redraws polylines grouped by action, places the moving
 * and stop markers, and fits the camera. Seek bar progress is an index into points, and
 * onProgressChanged moves the marker to that point. The date buttons, the date dialog and
 * carClicked change the sn or date fields and request history again.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.calen.WPDatePicker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.protocols.MapHistoryCarClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.protocols.MapHistoryCarInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.seekBar.VerticalSeekBar;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.windows.MapHistoryCarList;
import ua.com.galraria.gpstrackeronline.afterAuth.infoAdapter.MarkerInfoAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.mapPoint.GpsMapPoint;
import ua.com.galraria.gpstrackeronline.afterAuth.mapPoint.GpsMapPointType;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

/**
 * One object serves as the map callback, API listener, seek bar listener, car list callback and
 * marker click listener, so every handler works on the same fields below.
 */
public class MapHistoryFragment extends Fragment implements OnMapReadyCallback, my_api.OnRequestString, SeekBar.OnSeekBarChangeListener,
        MapHistoryCarInitialized, MapHistoryCarClicked, GoogleMap.OnMarkerClickListener{
    private View rootView;
    /**
     * Assigned only in onMapReady; onResponse, drawPolyLines and onProgressChanged call it without
     * a null check.
     */
    GoogleMap gMap;
    public my_api my_api=new my_api();
    public my_db my_db=new my_db();
    public Context context;
    private VerticalSeekBar seekBar;
    public WPDatePicker datePicker;
    public AlertDialog pickerDialog;
    /**
     * An empty sn means no tracker is chosen yet, and carInitialized then selects the first row of
     * the car list.
     */
    public String sn="";
    private String name="";
    /**
     * Read by drawPolyLines: "personal" and "beacon" keep whole park groups and draw them blue;
     * other types shrink park groups to one point.
     */
    private String trackerType="";
    public MapHistoryCarList carList=new MapHistoryCarList();
    /**
     * Holds the day's track from the last successful response; seek bar progress is used as an
     * index into this array.
     */
    private JSONArray points=new JSONArray();
    /**
     * Holds the "parkactions" array of the last response, with one stop marker per element.
     */
    private JSONArray stops=new JSONArray();

    /**
     * Polylines now on the map; drawPolyLines removes them all before drawing new ones.
     */
    private ArrayList<Polyline> polyLines=new ArrayList<>();
    private ArrayList<GpsMapPoint> stopsMarkers=new ArrayList<>();
    /**
     * Moving history marker; onResponse replaces it and onProgressChanged updates its position.
     */
    private GpsMapPoint marker;
    Marker car;
    /**
     * Latest retry timer started by init; only the most recent one is referenced, and onDestroy
     * cancels it.
     */
    private CountDownTimer retry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_map_history,null);
        this.context=rootView.getContext();
        // The database and API helpers get the view's context before any request, and this
        // fragment is registered to receive onResponse and onErrorResponse.
        my_db.init(context);
        my_api.init(context);
        my_api.ListenerOnRequestString(this);
        configDesign();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops a pending retry, so init does not fire after the fragment is gone.
        if(retry!=null) retry.cancel();
        super.onDestroy();
    }

    /**
     * Fetches history only while the network is up. Otherwise it shows a message and retries once
     * a second until a check succeeds or the fragment is destroyed.
     */
    void init(){
        if(GlobalFunc.checkNetworkStatus(AfterAuthController.controller)){
            getHistoryApi();
        }else {
            Toast.showMsg(AfterAuthController.controller,getString(R.string.notAccessToInternet));
            // One-shot timer: a 1000 ms span with a 1000 ms interval, so only onFinish matters and
            // it calls init again. Each failed check starts a new timer.
            retry = new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    init();
                } }.start();
        }

    }

    void configDesign(){
        // The map fragment lives in this fragment's child manager; getMapAsync later delivers the
        // map to onMapReady.
        SupportMapFragment fm=(SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.tracking_google_map);
        seekBar= rootView.findViewById(R.id.HistorySeekBar);
        fm.getMapAsync(this);
        seekBar.setOnSeekBarChangeListener(this);
        // Compares by reference, so only this fragment's own carList instance is removed before it
        // is added again.
        for(int i=0;i<AfterAuthController.controller.getSupportFragmentManager().getFragments().size();i++){
            if((AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i))==carList){
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(carList).commit();
            }
        }
        // A zero-alpha tint hides the progress track, so only the thumb is visible.
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#00ffffff")));
        // Set before the list is added, so the list can call carInitialized on this fragment.
        carList.carInit=this;
        // Added and then hidden in two separate transactions; the car button makes it visible with
        // carList.show().
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.MapHistoryFrameLayout,carList).commit();
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(carList).commit();
        AlertDialog.Builder aBuilder=new AlertDialog.Builder(getContext());
        datePicker=new WPDatePicker(getContext());
        datePicker.setOnDateChanged(new WPDatePicker.WpOnDateChanged() {
            @Override
            public void dateChanged(WPDatePicker datePicker, Calendar nextGMT, String date) {
                // Choosing a date only closes the dialog; the reload runs in the dismiss listener
                // below.
                pickerDialog.dismiss();

            }
        });
        aBuilder.setView(datePicker);
        pickerDialog=aBuilder.create();

        pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on any dismissal, including one made without choosing a date, so the title
                // and a new request follow every time the dialog closes.
                updateTitle();
                getHistoryApi();
            }
        });

        rootView.findViewById(R.id.HistoryMenuBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AfterAuthController.controller.menu.show();
            }
        });

        rootView.findViewById(R.id.HistoryDateBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerDialog.show();
            }
        });

        rootView.findViewById(R.id.HistoryCarBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                carList.show();
            }
        });

        rootView.findViewById(R.id.HistoryNextDayBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker string is parsed as yyyy-MM-dd and moved one day by Calendar, so the
                // last day of a month rolls over to the first of the next. A parse failure is
                // rethrown unchecked.
                String currentDateString = datePicker.getStringDate();
                try {
                    Date date=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(currentDateString);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    Date nextDate = calendar.getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String nextDayString = dateFormat.format(nextDate);
                    datePicker.setCurrentDate(nextDayString);
                    updateTitle();
                    getHistoryApi();
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        rootView.findViewById(R.id.HistoryBackDayBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the next-day handler but subtracts one day, so the first of a month
                // becomes the last day of the previous month.
                String currentDateString = datePicker.getStringDate();
                try {
                    Date date=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(currentDateString);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    Date oneDaysAgo = calendar.getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String previousDayString = dateFormat.format(oneDaysAgo);
                    datePicker.setCurrentDate(previousDayString);
                    updateTitle();
                    getHistoryApi();
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The title is the tracker name, a space, and the picker's date string.
     */
    void updateTitle(){
        ((TextView)rootView.findViewById(R.id.HistoryTextDateCar)).setText(name+" "+datePicker.getStringDate());
    }

    /**
     * Shows the busy indicator and posts the API key, saved token, tracker sn and picked date.
     * Both onResponse and onErrorResponse hide the indicator again.
     */
    void getHistoryApi(){
        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("key_api",GlobalVar.key_api);
        my_api.add_post_param("token",my_db.getString(MyDbKeys.token));
        my_api.add_post_param("sn",sn);
        my_api.add_post_param("date",datePicker.getStringDate());
        my_api.send(GlobalVar.e_api_get_tracker_history,"str");
    }

    @Override
    public void onResponse(JSONObject response,String uri) {

        AfterAuthController.controller.indicator(false);

        try{
            // A status of 1 marks an error: a 401 code logs the user out, and any other code shows
            // the server's message and leaves the map as it is.
            int status=response.getInt("status");
            if(status==1){
                if(response.getInt("code")==401){
                    GlobalFunc.logout(context);
                    return;
                }
                Toast.showMsg(context,response.getString("message"));
                return;
            }
            points=response.getJSONObject("result").getJSONArray("points");
            // For an empty day, the time label is reset to "no data". drawPolyLines then clears
            // the track, and the old marker is removed. getJSONObject(0) below then throws a
            // JSONException that the catch logs, so no marker, stops or camera move follow.
            if(points.length()==0){
                Toast.showMsg(getContext(),getResources().getString(R.string.noDataFromThisDate));
                onProgressChanged(seekBar,0,true);
            }
            stops=response.getJSONObject("result").getJSONArray("parkactions");
            // Old stop markers come off the map here, but the list itself is cleared only after
            // the new history marker exists.
            for(int i=0;i<stopsMarkers.size();i++){
                stopsMarkers.get(i).removeFromMap();
            }
            drawPolyLines();
            if(marker!=null)marker.removeFromMap();
            marker=new GpsMapPoint(points.getJSONObject(0),new JSONObject(),gMap,context, GpsMapPointType.history);
            // Progress is reset and the label refreshed before the max changes. Max equals
            // points.length(), one past the last index. With 10 points the max is 10, and progress
            // 10 is rejected in onProgressChanged.
            seekBar.setProgress(0);
            onProgressChanged(seekBar,0,true);
            seekBar.setMax(points.length());
            stopsMarkers.clear();
            for(int i=0;i<stops.length();i++){
                stopsMarkers.add(new GpsMapPoint(stops.getJSONObject(i),new JSONObject(),gMap,context, GpsMapPointType.stopAction));
            }

            // The bounds take in every point of the day. The camera animates to fit them with 50
            // px of padding.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i <points.length(); i++) {
                LatLng thisPoint=new LatLng(points.getJSONObject(i).getDouble("lat"),points.getJSONObject(i).getDouble("lon"));
                builder.include(thisPoint);
            }
            int padding = 50; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

            gMap.animateCamera(cu);

        }catch (JSONException e){
            e.printStackTrace();
        }



    }

    @Override
    public void onErrorResponse() {
        // On a network or technical failure the current track stays on screen, and only a message
        // is shown.
        Toast.showMsg(context, getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

    /**
     * Splits points into runs of equal "action" and draws one polyline per run. For example,
     * actions move, move, park, park, move give trackActions [move, park, move] and groups of 2, 2
     * and 1 points.
     */
    void drawPolyLines(){
        for(int i=0;i<polyLines.size();i++){
            polyLines.get(i).remove();
        }
        polyLines.clear();
        if(points.length()==0){
            return;
        }

        JSONArray trackActions=new JSONArray();
        JSONArray trackGroups = new JSONArray();
        try {
            trackActions.put(points.getJSONObject(0).getString("action"));
            trackGroups.put(new JSONArray());
            // indexGroup always points at the last group, which the next point with the same
            // action joins.
            Integer indexGroup= 0;
            for(int i=0;i<points.length();i++){
                JSONObject point=points.getJSONObject(i);
                if(i==0){
                    trackGroups.getJSONArray(indexGroup).put(point);
                    continue;
                }

                if(point.getString("action").equals(points.getJSONObject(i-1).getString("action"))) {
                    trackGroups.getJSONArray(indexGroup).put(point);
                }else {
                    trackActions.put(point.getString("action"));
                    trackGroups.put(new JSONArray());
                    indexGroup+=1;
                    trackGroups.getJSONArray(indexGroup).put(point);
                }
            }

            //park groups of trackers other than personal or beacon are reduced to their first point
            for(int i=0;i<trackActions.length();i++) {
                if(trackActions.get(i).equals("park")){
                    if(trackerType.equals("beacon") || trackerType.equals("personal")){
                        continue;
                    }

                    if(trackGroups.getJSONArray(i).length()!=0) {
                        JSONArray array=new JSONArray();
                        array.put(trackGroups.getJSONArray(i).getJSONObject (0));
                        trackGroups.put(i,array);
                    }
                }
            }

            for(int i=0;i<trackActions.length();i++){
                PolylineOptions polylineOptions=new PolylineOptions();
                // Every segment after the first starts at the last point of the previous group, so
                // neighbouring segments meet with no gap.
                if(i!=0) {
                    JSONObject point=trackGroups.getJSONArray(i-1).getJSONObject(trackGroups.getJSONArray(i-1).length()-1);
                    polylineOptions.add(new LatLng(point.getDouble("lat"), point.getDouble("lon")));
                }
                for (int j = 0; j < trackGroups.getJSONArray(i).length(); j++) {
                    JSONObject point = trackGroups.getJSONArray(i).getJSONObject(j);
                    polylineOptions.add(new LatLng(point.getDouble("lat"),point.getDouble("lon")));
                }

                // Personal and beacon trackers get red 7 dp for overspeed, blue 4 dp for park and
                // orange 4 dp otherwise. Other types only tell overspeed (red 7 dp) apart from the
                // rest (orange 4 dp).
                if (trackerType.equals("personal") || trackerType.equals("beacon")) {
                    if (trackActions.getString(i).equals("overspeed")) {
                        polylineOptions.color(Color.parseColor("#ff0000"));
                        polylineOptions.width(GlobalFunc.pxFromDp(context,7));
                    } else if (trackActions.getString(i).equals("park")) {
                        polylineOptions.color(Color.parseColor("#0000ff"));
                        polylineOptions.width(GlobalFunc.pxFromDp(context,4));
                    }else{
                        polylineOptions.color(Color.parseColor("#fb8c00"));
                        polylineOptions.width(GlobalFunc.pxFromDp(context,4));
                    }
                } else {
                    if (trackActions.getString(i).equals("overspeed")) {
                        polylineOptions.color(Color.parseColor("#ff0000"));
                        polylineOptions.width(GlobalFunc.pxFromDp(context,7));
                    } else {
                        polylineOptions.color(Color.parseColor("#fb8c00"));
                        polylineOptions.width(GlobalFunc.pxFromDp(context,4));
                    }
                }
                Log.e(GlobalVar.TAG, trackGroups.toString() );
                polyLines.add(gMap.addPolyline(polylineOptions));
            }
        } catch (JSONException e) {
            Log.e(GlobalVar.TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady( GoogleMap googleMap) {
        this.gMap=googleMap;
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        gMap.setInfoWindowAdapter(new MarkerInfoAdapter(this.context));
        gMap.setOnMarkerClickListener(this);
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.4547,30.5238),20));


    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView time=rootView.findViewById(R.id.HistoryTextTime);
        LinearLayout lLayout=rootView.findViewById(R.id.HistoryTextLinear);
        ConstraintLayout.LayoutParams lp=(ConstraintLayout.LayoutParams)lLayout.getLayoutParams();
        int thumbOffset=seekBar.getThumb().getBounds().left;
        lp.topMargin=thumbOffset;
        lLayout.setLayoutParams(lp);
        Log.d(GlobalVar.TAG,progress+" prog");
        if(points.length()==0){
            time.setText(getString(R.string.noData));
            return;
        }
        if(marker==null){
            time.setText(getString(R.string.noData));
            return;
        }
        // Progress beyond the last index or outside 0..max is ignored, leaving the marker and
        // label on their previous values.
        if(points.length()-1<progress){
            return;
        }
        if(seekBar.getMax()<progress||progress<0) {
            return;
        }
        try {
            marker.update(points.getJSONObject(progress));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Recenters on the marker but keeps the user's current zoom.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.car.getPosition(),gMap.getCameraPosition().zoom));

        try {
            // Shows the part of the point's "date" field after its first space.
            time.setText(points.getJSONObject(progress).getString("date").split(" ")[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void carInitialized() {
        carList.listAdapter.protocol=this;
        TextView carName=rootView.findViewById(R.id.HistoryTextDateCar);
        if(carList.listAdapter.getItemCount()==0){
            carName.setText(getString(R.string.noTrackers));
        }else {
            try {
                // The name is first taken from row 0. With a saved sn, the loop replaces it with
                // the name of the matching row. If no row matches, the title shows row 0's name
                // while sn and trackerType keep their old values.
                name=carList.listAdapter.jsonArray.getJSONObject(0).getString("tracker_name");
                if(sn.equals("")){
                    sn=carList.listAdapter.jsonArray.getJSONObject(0).getString("tracker_sn");
                    carList.listAdapter.selectedRow=0;
                    trackerType=carList.listAdapter.jsonArray.getJSONObject(0).getString("tracker_model_type");
                }else{
                    for(int i=0;i<carList.listAdapter.jsonArray.length();i++){
                        if(carList.listAdapter.jsonArray.getJSONObject(i).getString("tracker_sn").equals(sn)){
                            name=carList.listAdapter.jsonArray.getJSONObject(i).getString("tracker_name");
                            carList.listAdapter.selectedRow=i;
                            trackerType=carList.listAdapter.jsonArray.getJSONObject(i).getString("tracker_model_type");
                            ((TextView)rootView.findViewById(R.id.HistoryTextDateCar)).setText(name+" "+datePicker.getStringDate());
                            carList.updateRecycle();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            carName.setText(name+" "+datePicker.getStringDate());
            // Goes through init rather than getHistoryApi directly, so the first load waits for a
            // network check and retries while it fails.
            init();
        }



    }

    @Override
    public void carClicked(String name,String sn,String trackerType) {
        this.sn=sn;
        this.name=name;
        this.trackerType=trackerType;
        TextView carName=rootView.findViewById(R.id.HistoryTextDateCar);
        carName.setText(name+" "+datePicker.getStringDate());
        carList.hide();
        carList.updateRecycle();
        getHistoryApi();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map's default handling is skipped and only the
        // info window opens, without a camera move.
        marker.showInfoWindow();
        return true;
    }
}
