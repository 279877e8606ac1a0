/*
 * Shows the user's GPS trackers on a map and keeps their positions current by polling a server. On
 * a fresh view, init checks the network and sends the user-settings request. onResponse then
 * dispatches by URI through a chain: user settings, then tracker settings, then light positions.
 * setTrackerPositions creates or updates one GpsMapPoint per tracker and calls delay(5), which
 * counts down one second per step and polls again. The flags stopDelay, initStarted, initNeeded
 * and delayStarted are shared across lifecycle callbacks so no loop runs twice or while stopped.
 * Camera-idle events regroup crowded trackers into count markers, and an optional loop keeps a
 * marker at the device's own location.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.CarListShowMarker;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.MapConfigInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.MapTrackingConfig.MapTrackingConfig;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.carList.MapTrackingCarList;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.mapTrackingHaveDebt.MapTrackingHaveDebt;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.settingsTracker.MapTrackingSettingTracker;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.youAreBlocked.MapTrackingYouAreBlocked;
import ua.com.galraria.gpstrackeronline.afterAuth.infoAdapter.MarkerInfoAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.mapPoint.GpsMapPoint;
import ua.com.galraria.gpstrackeronline.afterAuth.mapPoint.GpsMapPointType;
import ua.com.galraria.gpstrackeronline.global.AlertNotification;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.LocaleUtils;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

/**
 * Acts as its own API listener, map-ready, marker-click and camera-idle callback, and as the
 * callback target for the car-list and map-config windows.
 */
public class MapTrackingFragment extends Fragment implements my_api.OnRequestString, OnMapReadyCallback, GoogleMap.OnMarkerClickListener, CarListShowMarker, GoogleMap.OnCameraIdleListener, MapConfigInitialized {
    /**
     * Request helper; it is initialised with the context and given this fragment as listener in
     * onCreateView, before any request is sent.
     */
    public my_api my_api = new my_api();
    public my_db my_db = new my_db();

    /**
     * Null until onMapReady runs; showMarkers and setTrackerPositions catch NullPointerException,
     * which also covers calls made before that point.
     */
    GoogleMap gMap;
    private View rootView;
    public Context context;
    /**
     * One GpsMapPoint per tracker, kept in the same order as the server's result array, so index i
     * pairs with result entry i.
     */
    private ArrayList<GpsMapPoint> markers = new ArrayList<>();
    /**
     * Count markers added by scaleMap, each tagged with the bounds of its group; every scaleMap
     * call removes and rebuilds them.
     */
    private ArrayList<Marker> clusterMarkers = new ArrayList<>();
    /**
     * True until the settings-then-positions chain reaches setTrackerPositions. It selects which
     * branch onResponse dispatches through and is set again whenever the markers are rebuilt.
     */
    boolean firstStart = true;
    /**
     * Alternates showMarkers between a wide and a tight framing on each call.
     */
    boolean secondZoom = false;
    /**
     * Set in onStop and by a 401 reply, cleared in onStart. init, delay and putMyLocation each
     * check it and stop their retry or timer loops.
     */
    public boolean stopDelay = false;
    /**
     * Guards against overlapping init runs while a three-second offline retry is pending.
     */
    public boolean initStarted = false;
    /**
     * Set at each init call and cleared only once the first request is sent, so onStart restarts
     * init if the earlier attempt never got online.
     */
    public boolean initNeeded = false;
    public boolean onStartOff = true;
    /**
     * True while a countdown step or retry is pending, so a second delay call returns at once. It
     * starts true, so delay is ignored until init has sent the first settings request.
     */
    public boolean delayStarted = true;

    /**
     * Child windows are created once with the fragment and reused; reloadFragments re-adds them
     * whenever the view is rebuilt.
     */
    public MapTrackingCarList carList = new  MapTrackingCarList();
    public MapTrackingHaveDebt youHaveDebt = new MapTrackingHaveDebt();
    public MapTrackingYouAreBlocked youAreBlocked = new MapTrackingYouAreBlocked();
    public MapTrackingSettingTracker settingTracker = new MapTrackingSettingTracker();
    public MapTrackingConfig mapConfig = new MapTrackingConfig();

    /**
     * The helpers are initialised and the window callbacks assigned before configDesign and init,
     * because init sends a request at once.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_tracking, null);
        context = rootView.getContext();
        mapConfig.configInitialized = this;
        // The view can be rebuilt on the same fragment instance, so the list is emptied and
        // firstStart set again to make the replies follow the start chain.
        markers.clear();
        firstStart = true;
        my_db.init(context);
        my_api.init(context);
        my_api.ListenerOnRequestString(this);
        carList.showMarker = this;

        configDesign();
        // Clears a guard left set by a retry from the earlier view, so this init call is not
        // skipped.
        initStarted = false;
        init();
        return rootView;
    }

    /**
     * Any stored title other than "non" counts as a pending notification. Both keys are removed
     * after the dialog is shown, so it appears only once.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (!my_db.getString(MyDbKeys.titleNotification).equals("non")) {
            Log.d(GlobalVar.TAG, "AlertNotification");
            AlertNotification.showDialog(my_db.getString(MyDbKeys.titleNotification), my_db.getString(MyDbKeys.bodyNotification));
            my_db.removeString(MyDbKeys.bodyNotification);
            my_db.removeString(MyDbKeys.titleNotification);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * When mapConfig is already a child, the view is being rebuilt, so all five windows are
     * removed first. Each removal is a separate commitAllowingStateLoss transaction that can run
     * after state is saved. addFragments is posted 100 ms later so those commits, which run
     * asynchronously, take effect before the same instances are added again.
     */
    public void reloadFragments() {
        if (!isAdded()) {
            return;
        }
        for (int i=0;i< getChildFragmentManager().getFragments().size(); i++) {
            if (getChildFragmentManager().getFragments().get(i) == mapConfig) {
                this.getChildFragmentManager().beginTransaction().remove(youHaveDebt).commitAllowingStateLoss();
                this.getChildFragmentManager().beginTransaction().remove(settingTracker).commitAllowingStateLoss();
                this.getChildFragmentManager().beginTransaction().remove(carList).commitAllowingStateLoss();
                this.getChildFragmentManager().beginTransaction().remove(youAreBlocked).commitAllowingStateLoss();
                this.getChildFragmentManager().beginTransaction().remove(mapConfig).commitAllowingStateLoss();
            }
        }

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                addFragments();
            }
        }, 100);
    }

    /**
     * Each window is added into the mapTrackingWindow container and hidden straight away; each
     * window's own show call reveals it later. The isAdded check is needed because this runs from
     * a delayed post.
     */
    void addFragments() {
        if (!isAdded()) {
            return;
        }
        this.getChildFragmentManager().beginTransaction().add(R.id.mapTrackingWindow, carList).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().hide(carList).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().add(R.id.mapTrackingWindow, youHaveDebt).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().hide(youHaveDebt).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().add(R.id.mapTrackingWindow, settingTracker).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().hide(settingTracker).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().add(R.id.mapTrackingWindow, mapConfig).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().hide(mapConfig).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().hide(youAreBlocked).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().add(R.id.mapTrackingWindow, youAreBlocked).commitAllowingStateLoss();
        this.getChildFragmentManager().beginTransaction().hide(youAreBlocked).commitAllowingStateLoss();
    }

    /**
     * A pending countdown step or retry sees the flag at its next run and ends. The location loop
     * also removes its marker on its next turn.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopDelay = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        stopDelay = false;


        // initNeeded still true means the earlier init never sent its request, so it starts over.
        // Otherwise polling resumes through delay(0), which polls after one one-second step.
        if (initNeeded == true) {
            init();
        } else {
            delay(0);
        }
        // Restarts the location loop, which stopped itself while stopDelay was set.
        if (my_db.getBoolean(MyDbKeys.myLocationStatus)) {
            putMyLocation();
        }

    }

    /**
     * initNeeded is set first, so a call that returns early still leaves the work pending for
     * onStart. When offline it shows a toast and retries every three seconds. When online it
     * clears the guards and sends the user-settings request; onResponse carries the chain on from
     * there.
     */
    void init() {
        initNeeded = true;
        if (initStarted) {
            return;
        }
        initStarted = true;


        // Stopped: the guard is released but initNeeded stays true, so onStart runs init again.
        if (stopDelay) {
            initStarted = false;
            return;
        }

        // Busy indicator stays on until setTrackerPositions finishes or a 402 reply shows the
        // blocked window.
        AfterAuthController.controller.indicator(true);
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    initStarted = false;
                    init();
                }
            }, 3000);
        } else {
            initNeeded = false;
            initStarted = false;
            // Unlocks delay so that the first setTrackerPositions can start the polling countdown.
            delayStarted = false;
            userSettingApi();
        }
    }

    /**
     * Wires the buttons and re-adds the child windows. getMapAsync makes the map call onMapReady
     * later, so gMap is null until then.
     */
    void configDesign() {

        if (!isAdded()) {
            return;
        }

        // The map fragment is declared in the layout and looked up through the child manager.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.tracking_google_map);

        reloadFragments();
        rootView.findViewById(R.id.TrackingCarBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carList.show();
                // The list window receives the live markers list.
                carList.update(markers);
            }
        });
        rootView.findViewById(R.id.TrackingSettingMarker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingTracker.show();
                // selectedMarker can be null here; selectMarker shows this button only while a
                // tracker is selected, and every deselect path hides it.
                settingTracker.update(selectedMarker);
            }
        });
        rootView.findViewById(R.id.TrackingShowMarkers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMarkers();
            }
        });
        rootView.findViewById(R.id.TrackingShowMyLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyLocation();
            }
        });
        rootView.findViewById(R.id.TrackingMapSettingBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapConfig.show();
            }
        });
        rootView.findViewById(R.id.TrackingMenuBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AfterAuthController.controller.menu.show();
            }
        });



        mapFragment.getMapAsync(this);
    }

    /**
     * True for 500 ms after a tap on the location button. A second tap within that window zooms to
     * 15; the first tap keeps the current zoom.
     */
    private boolean doubleClickLocation = false;
    /**
     * Deselects any tracker first, then centres on the device marker; it does nothing if that
     * marker does not exist yet.
     */
    private void showMyLocation() {
        if (selectedMarker != null) {
            rootView.findViewById(R.id.TrackingSettingMarker).setVisibility(View.GONE);
            selectedMarker.car.hideInfoWindow();
            selectedMarker = null;
        }
        if (myLocationMarker != null) {
            if (doubleClickLocation) {
                gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocationMarker.getPosition(), 15));
            } else {
                gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocationMarker.getPosition(), gMap.getCameraPosition().zoom));
                doubleClickLocation = true;
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleClickLocation = false;
                    }
                }, 500);
            }
        }

    }

    /**
     * Counts down `time` seconds in the TrackingTimer label, with one one-second CountDownTimer
     * per step, each step calling delay(time - 1). At 0 it polls. Example: delay(5) shows 5, 4, 3,
     * 2, 1, 0 and sends its requests about six seconds after the call. The positions reply calls
     * delay(5) again through setTrackerPositions, which closes the polling loop.
     */
    void delay(Integer time) {
        if (delayStarted) {
            return;
        }
        delayStarted = true;

        if (stopDelay) {
            delayStarted = false;
            return;
        }

        // Offline: the same count is retried every three seconds without counting down. getString
        // throws IllegalStateException when the fragment has no context, hence the try.
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            try {
                Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            } catch (IllegalStateException ignored) {}
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    delayStarted = false;
                    delay(time);
                }
            }, 3000);
        } else {

            ((TextView) rootView.findViewById(R.id.TrackingTimer)).setText(time.toString());

            new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (time > 0) {
                        // The guard must be cleared before the recursive call, or the next step
                        // would return at once.
                        delayStarted = false;
                        delay(time - 1);
                    } else {
                        // While the blocked window is up, the user settings are fetched again. A
                        // later successful positions or detail reply hides the window through
                        // onResponse.
                        if (youAreBlocked.isVisible()) {
                            userSettingApi();
                        }
                        if (selectedMarker != null) {
                            trackerDetailedApi();
                        }
                        // Positions are polled on every cycle; a selected tracker also gets a
                        // detail request, whose reply refreshes its popup.
                        trackersPositingApi();
                        delayStarted = false;
                    }
                }
            }.start();
        }
    }

    /**
     * Each call alternates between two framings. With one tracker it zooms to 13, then to 10. With
     * several it fits all of them with 150 dp padding, then with 50 dp. An empty list does
     * nothing. The outer catch covers a map that is not ready yet.
     */
    void showMarkers() {
        try {
            if (markers.size() == 0) {
                return;
            }
            if (selectedMarker != null) {
                rootView.findViewById(R.id.TrackingSettingMarker).setVisibility(View.GONE);
                selectedMarker.car.hideInfoWindow();
                selectedMarker = null;
            }
            float padding;
            if (secondZoom) {
                padding = GlobalFunc.pxFromDp(context, 50);
                if (markers.size() == 1) {
                    gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).car.getPosition(), 10));
                    secondZoom = !secondZoom;
                    return;
                }
            } else {
                padding = GlobalFunc.pxFromDp(context, 150);
                if (markers.size() == 1) {
                    gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).car.getPosition(), 13));
                    secondZoom = !secondZoom;
                    return;
                }
            }
            secondZoom = !secondZoom;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
            // which happens when no marker has a car.
            try {
                for (int i = 0; i < markers.size(); i++) {
                    if (markers.get(i).car != null) {
                        builder.include(markers.get(i).car.getPosition());
                    }
                }
                LatLngBounds bounds = builder.build();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) padding);
                gMap.animateCamera(cu);
            } catch (IllegalStateException ignored) {
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Matches the result array to markers by index. Markers bound to a different GoogleMap (the
     * view was rebuilt) are dropped, and the chain restarts from user settings.
     */
    void setTrackerPositions(JSONObject response) {
        try {
            if ((markers.size() >= 1) && !(markers.get(0).googleMap.equals(gMap))) {
                    markers.clear();
                    firstStart = true;
                    userSettingApi();
                    return;
            }

            // Stored earlier in the chain by setTrackerSettings. Each new marker gets the entry
            // whose tracker_sn equals its sn, or an empty object if none matches.
            JSONArray trackersSetting = AfterAuthController.controller.getTrackersSetting();
            // A reply with fewer trackers than the markers shown reloads them, as a changed order does.
            boolean reload = markers.size() > response.getJSONArray("result").length();

            for (int i = 0; i < response.getJSONArray("result").length(); i++) {
                Log.d("######", "SEt TRACKER POS " + i);
                JSONObject genInfo = response.getJSONArray("result").getJSONObject(i);
                // Example: markers [A, B] and result [A, C, D]. A is updated, C differs from B and
                // sets reload, and D lands at index 2, equal to the list size, so it is appended.
                // The reload below then rebuilds everything.
                if (markers.size() == i) {
                    JSONObject trackerSetting = new JSONObject();
                    for (int j = 0; j < trackersSetting.length(); j++) {
                        if (trackersSetting.getJSONObject(j).getString("tracker_sn").equals(genInfo.getString("sn"))) {
                            trackerSetting = trackersSetting.getJSONObject(j);
                            break;
                        }
                    }
                    markers.add(new GpsMapPoint(genInfo, trackerSetting, gMap, context, GpsMapPointType.tracking));
                } else {
                    if (markers.get(i).sn.equals(genInfo.getString("sn"))) {
                        markers.get(i).update(genInfo);
                    } else {
                        reload = true;
                    }
                }
            }


            // Every marker is taken off the map and the chain restarts. The method returns before
            // delay(5), so polling resumes when the new positions arrive.
            if (reload) {
                for (int i = 0; i < markers.size(); i++) {
                    markers.get(i).removeFromMap();
                }
                AfterAuthController.controller.indicator(true);
                markers.clear();
                firstStart = true;
                userSettingApi();
                return;
            }

            // Only on the first positions after the chain: the debt window is shown for a negative
            // balance, and the camera frames all trackers.
            if (firstStart) {
                firstStart = false;
                if (!checkNegativeBalance()) {
                    youHaveDebt.show();
                }
                showMarkers();
            }

            // A visible selected tracker (alpha 1) stays centred at the current zoom with its info
            // window open. One hidden inside a count marker (alpha 0) is deselected.
            if (selectedMarker != null) {
                if (selectedMarker.car.getAlpha() == 1 ) {
                    gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.car.getPosition(), gMap.getCameraPosition().zoom));
                    selectedMarker.car.showInfoWindow();
                    rootView.findViewById(R.id.TrackingSettingMarker).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.TrackingSettingMarker).setVisibility(View.GONE);
                    selectedMarker.car.hideInfoWindow();
                    selectedMarker = null;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            firstStart = true;
            userSettingApi();
            return;
        }

        Log.d("######", "as ");
        AfterAuthController.controller.indicator(false);
        delay(5);
    }

    /**
     * Groups crowded trackers on screen. The visible area is cut into a grid of cells; any cell
     * holding more than one tracker has them hidden (alpha 0) and replaced by one count marker at
     * the centre of their bounds. At zoom 10 or more, or with clustering off, every tracker is
     * simply shown again.
     */
    void scaleMap(Integer xString, Integer yString) {
        ArrayList<LatLngBounds> latLngBounds = new ArrayList<>();
        if (markers.size() == 0) {
            return;
        }
        Log.d(GlobalVar.TAG, "gMap.getCameraPosition().zoom " + gMap.getCameraPosition().zoom);

        if ((gMap.getCameraPosition().zoom >= 10) || (!my_db.getBoolean(MyDbKeys.clusteringStatus))) {
            for (int i=0;i<clusterMarkers.size();i++) {
                clusterMarkers.get(i).remove();
            }
            clusterMarkers.clear();
            for (int i=0;i<markers.size();i++) {
                markers.get(i).car.setAlpha(1);
                markers.get(i).carLabel.setAlpha(1);
            }
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < markers.size(); i++) {
            builder.include(markers.get(i).car.getPosition());
        }
        builder.build();

        // Screen pixels grow downward, so bottomLeft.y is larger than topRight.y.
        Point bottomLeft = gMap.getProjection().toScreenLocation(gMap.getProjection().getVisibleRegion().latLngBounds.southwest);
        Point topRight = gMap.getProjection().toScreenLocation(gMap.getProjection().getVisibleRegion().latLngBounds.northeast);

        // The southwest corner gives the left x and the northeast corner gives the top y. Cells
        // are laid out from topLeft.
        Point topLeft = new Point(bottomLeft.x, topRight.y);
        Point bottomRight = new Point(topRight.x, bottomLeft.y);

        // Integer division. Example: a 1080×1920 px region with scaleMap(2, 1) gives yCellSize
        // 1920 and xCellSize 540. The inner loop runs xString + 1 = 3 columns, covering x 0–540,
        // 540–1080 and 1080–1620.
        Integer yCellSize = (bottomLeft.y - topLeft.y) / yString;
        Integer xCellSize = (bottomRight.x - bottomLeft.x) / xString;

        for (int i=0;i<clusterMarkers.size();i++) {
            clusterMarkers.get(i).remove();
        }
        clusterMarkers.clear();

        // split the visible region into a grid of cells
        Integer pos = 0;
        for (int i = 0; i < yString; i++) {
            for (int j = 0; j < xString+1; j++) {
                pos = pos + 1;
                LatLngBounds.Builder latlngBuilder = new LatLngBounds.Builder();
                // Each cell's bounds come from its top-right and bottom-left screen corners,
                // converted to map coordinates.
                latlngBuilder.include(gMap.getProjection().fromScreenLocation(new Point(topLeft.x + xCellSize * (j+1), topLeft.y + yCellSize * i)));
                latlngBuilder.include(gMap.getProjection().fromScreenLocation(new Point(topLeft.x + xCellSize * j  , topLeft.y + yCellSize * (i+1) )));
                latLngBounds.add(latlngBuilder.build());
            }
        }

        // Entry j lists the indices of the trackers whose position lies inside cell j.
        ArrayList<ArrayList<Integer>> matrixMarkers = new ArrayList<>();
        for (int j=0;j<latLngBounds.size();j++) {
            ArrayList<Integer> mark = new ArrayList<>();
            for (int i=0;i<markers.size();i++) {
                if (latLngBounds.get(j).contains(markers.get(i).car.getPosition())) {
                    mark.add(i);
                }
            }
            matrixMarkers.add(mark);
        }

        for (int i=0;i<matrixMarkers.size();i++) {
            if (matrixMarkers.get(i).size() > 1) {
                LatLngBounds.Builder clusterBuilder = new LatLngBounds.Builder();
                for (int j=0;j<matrixMarkers.get(i).size();j++) {
                    markers.get(matrixMarkers.get(i).get(j)).carLabel.setAlpha(0);
                    markers.get(matrixMarkers.get(i).get(j)).car.setAlpha(0);
                    clusterBuilder.include(markers.get(matrixMarkers.get(i).get(j)).car.getPosition());
                }
                LatLngBounds clusterBound = clusterBuilder.build();

                // The bounds go into the tag so onMarkerClick can zoom to them. Z-index 100 keeps
                // the count marker above trackers and below the device marker (200).
                Marker clusterMarker = gMap.addMarker(new MarkerOptions().position(clusterBound.getCenter()));
                Bitmap bitmap = GlobalFunc.getResizedBitmap(GlobalFunc.bitmapFromVector(context, R.drawable.image_action), GlobalFunc.pxFromDp(getContext(), 50), GlobalFunc.pxFromDp(getContext(), 50));
                // A 50 dp icon with the number of grouped trackers drawn on it.
                bitmap = GlobalFunc.drawTextToBitmap(getContext(), bitmap, matrixMarkers.get(i).size()+"");
                clusterMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

                clusterMarker.setTag(clusterBound);
                clusterMarker.setZIndex(100);
                clusterMarkers.add(clusterMarker);

            }
        }

        for (int i=0;i<markers.size();i++) {
            // outsideClusters stays true only for a tracker that is in no cell with more than one
            // marker. Only those are made visible again.
            Boolean outsideClusters = true;
            for (int j=0;j<matrixMarkers.size();j++) {
                if (matrixMarkers.get(j).size() > 1) {
                    for (int c=0;c<matrixMarkers.get(j).size();c++) {
                        if (i == matrixMarkers.get(j).get(c)) {
                            outsideClusters = false;
                        }
                    }
                }
            }
            if (outsideClusters) {
                markers.get(i).car.setAlpha(1);
                markers.get(i).carLabel.setAlpha(1);
            }
        }

        // A selection hidden inside a group is dropped along with its info window and settings
        // button.
        if (selectedMarker != null) {
            if (selectedMarker.car.getAlpha() == 0) {
                rootView.findViewById(R.id.TrackingSettingMarker).setVisibility(View.GONE);
                selectedMarker.car.hideInfoWindow();
                selectedMarker = null;
            }
        }


    }

    /**
     * Draws bold text centred on a white bitmap twice the text width and twice the text size high,
     * with a 1 dp grey border. The baseline is height / 2 − (descent + ascent) / 2. Example:
     * height 80, ascent −30, descent 8 gives 40 + 11 = 51.
     */
    public Bitmap drawText(String text,int textSize,String textColor) {

        // Get text dimensions
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.parseColor(textColor));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.ascent();
        int width = (int) ((textPaint.measureText(text) + 0.0f) * 2);
        int height = textSize * 2;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        //back ground

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        canvas.drawPaint(paint);

        Paint paint1 = new Paint();
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setColor(Color.GRAY);
        paint1.setStrokeWidth(GlobalFunc.pxFromDp(context, 1.0f));
        canvas.drawRect(new RectF(0.0f, 0.0f, width, height), paint1);


        int xPos = (canvas.getWidth() / 2);
        int yPos = (int) (canvas.getHeight() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2)) ;

        canvas.drawText(text, xPos, yPos, textPaint);


        return image;
    }

    /**
     * Stores the user settings in the controller. If the server language differs from the saved
     * one, it saves that language, applies it and reloads the controller, without sending the
     * tracker-settings request. Otherwise it subscribes once to the topic named by user_login,
     * then requests tracker settings.
     */
    void setUserSettings(JSONObject response) {
        try {
            AfterAuthController.controller.setUserSetting(response.getJSONObject("result"));
            if (!AfterAuthController.controller.getUserSetting().getString("lang").equals(LocaleUtils.getPrefLangCode(context))) {
                LocaleUtils.setPrefCountryCode(context, AfterAuthController.controller.getUserSetting().getString("lang"));
                LocaleUtils.setPrefLangCode(context, AfterAuthController.controller.getUserSetting().getString("lang"));
                LocaleUtils.updateConfiguration(AfterAuthController.controller, LocaleUtils.getPrefLangCode(context), LocaleUtils.getPrefCountryCode(context));
                AfterAuthController.controller.reload();
            } else {
                if (!my_db.getBoolean(MyDbKeys.firebaseConnected)) {

                    FirebaseMessaging.getInstance().subscribeToTopic(AfterAuthController.controller.getUserSetting().getString("user_login")).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The flag is saved only on success, so a failed subscription is tried
                            // again on the next user-settings reply.
                            if (task.isSuccessful()) {
                                my_db.set(MyDbKeys.firebaseConnected, true);
                            }
                        }
                    });
                }
                trackersSettingApi();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must come before positions, because setTrackerPositions reads this array when it creates
     * markers; onResponse requests positions right after.
     */
    void setTrackerSettings(JSONObject response) {
        try {
           AfterAuthController.controller.setTrackersSetting(response.getJSONArray("result"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Each request adds key_api and the stored token. The endpoint URI comes back to onResponse,
     * which uses it to choose the handler.
     */
    void trackersSettingApi() {
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.send(GlobalVar.e_api_get_tracker_settings, "str");
    }

    void trackersPositingApi() {
        Log.d("######", "trackersPositingApiƒ");
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.send(GlobalVar.e_api_get_tracker_data_light, "str");
    }

    void userSettingApi() {
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.send(GlobalVar.e_api_get_user_settings, "str");
    }

    /**
     * Sends nothing when no tracker is selected; otherwise it adds that tracker's sn.
     */
    void trackerDetailedApi() {
        if (selectedMarker != null) {
            my_api.add_post_param("key_api", GlobalVar.key_api);
            my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
            my_api.add_post_param("sn", selectedMarker.sn);
            Log.d(GlobalVar.TAG, "e_api_get_tracker_data_detail");
            my_api.send(GlobalVar.e_api_get_tracker_data_detail, "str");
        }
    }

    /**
     * status 1 marks a failed request. 401 stops polling and logs out, and 402 shows the blocked
     * window. Any other code shows the server message. None of these replies is dispatched below;
     * the poll countdown restarts from 5, as after a failed request.
     */
    @Override
    public void onResponse(JSONObject response, String URI) {
        Log.d("######", "ON RESPONSE " + URI);

        try {
            if (response.getInt("status") == 1) {
                if (response.getInt("code") == 401) {
                    stopDelay = true;
                    // A poll can have two requests out (detail and positions): the second 401
                    // finds the session already ended and the controller cleared by logout.
                    if (AfterAuthController.controller != null) {
                        AfterAuthController.controller.logout();
                    }
                } else if (response.getInt("code") == 402) {
                    if (youAreBlocked.isHidden()) {
                        if (youAreBlocked.rootView != null) {
                            youAreBlocked.show();
                        } else {
                            if (!isAdded()) {
                                return;
                            }
                            this.getChildFragmentManager().beginTransaction().show(youAreBlocked).commitAllowingStateLoss();
                        }
                        Log.d("######", "as ");
                        AfterAuthController.controller.indicator(false);
                    }
                } else {
                    Toast.showMsg(context, response.getString("message"));
                }
                delay(5);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // During the first start, replies follow the chain user settings → tracker settings →
        // positions. Detail replies are not handled until that chain completes.
        if (firstStart) {
            if (URI.equals(GlobalVar.e_api_get_user_settings)) {
                setUserSettings(response);
            }
            if (URI.equals(GlobalVar.e_api_get_tracker_settings)) {
                setTrackerSettings(response);
                // Positions are requested only after the tracker settings are stored.
                trackersPositingApi();
            }
            if (URI.equals(GlobalVar.e_api_get_tracker_data_light)) {
                setTrackerPositions(response);
            }
        } else {
            if (URI.equals(GlobalVar.e_api_get_user_settings)) {
                setUserSettings(response);
            }
            if (URI.equals(GlobalVar.e_api_get_tracker_data_detail)) {
                Log.d(GlobalVar.TAG, URI);
                Log.d(GlobalVar.TAG, URI);
                Log.d(GlobalVar.TAG, response.toString());
                try {
                    // Applied only if the reply's sn still matches the selection, because the
                    // selection can change while the request is out.
                    if ((selectedMarker != null) && (response.getJSONObject("result").getString("sn").equals(selectedMarker.sn))) {
                        selectedMarker.setPopup(response.getJSONObject("result").getJSONArray("popup"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (URI.equals(GlobalVar.e_api_get_tracker_data_light)) {
                setTrackerPositions(response);
            }
        }

        // Any reply here other than the two settings ones has status other than 1, so the blocked
        // window, if shown, is hidden.
        if (!youAreBlocked.isHidden() && !URI.equals(GlobalVar.e_api_get_user_settings) && !URI.equals(GlobalVar.e_api_get_tracker_settings)) {
            if (!isAdded()) {
                return;
            }
            if (this.getChildFragmentManager().getFragments().contains(youAreBlocked)) {
                this.getChildFragmentManager().beginTransaction().hide(youAreBlocked).commitAllowingStateLoss();
            }
        }
    }

    /**
     * A failed request restarts the five-step countdown, so polling keeps going.
     */
    @Override
    public void onErrorResponse() {
        delay(5);
    }


    /**
     * Sets up the map, its listeners and the stored display options through updateMap. The camera
     * starts at fixed coordinates and zoom 20 until the first positions reframe it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        gMap.setInfoWindowAdapter(new MarkerInfoAdapter(context));
        gMap.setOnMarkerClickListener(this);
        updateMap();
        gMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(@NonNull LatLng latLng) {
                // Picks the tracker nearest the press among those within 0.05° of it in both
                // latitude and longitude. Example: trackers 0.01° and 0.03° away leave the nearer
                // one; one 0.06° away in either axis is skipped.
                GpsMapPoint markerClosest = null;
                double distanceClosest = 0;
                for (GpsMapPoint mPoint : markers) {
                    if (( Math.abs(mPoint.car.getPosition().latitude - latLng.latitude) < 0.05) && (Math.abs(mPoint.car.getPosition().longitude - latLng.longitude) < 0.05))
                    if ((markerClosest == null) || ( distanceClosest > GlobalFunc.distance(latLng.latitude, latLng.longitude, mPoint.car.getPosition().latitude, mPoint.car.getPosition().longitude))) {
                        markerClosest = mPoint;
                        distanceClosest = GlobalFunc.distance(latLng.latitude, latLng.longitude, mPoint.car.getPosition().latitude, mPoint.car.getPosition().longitude);
                    }
                }
                if (markerClosest != null) {
                    selectMarker(markerClosest);
                    settingTracker.show();
                    settingTracker.update(markerClosest);
                }
            }
        });

        // A tap on empty map clears the selection and hides the settings button.
        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(@NonNull LatLng latLng) {
                rootView.findViewById(R.id.TrackingSettingMarker).setVisibility(View.GONE);
                if (selectedMarker != null) {
                    rootView.findViewById(R.id.TrackingSettingMarker).setVisibility(View.GONE);
                    selectedMarker.car.hideInfoWindow();
                    selectedMarker = null;
                }
            }
        });

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.4547, 30.5238), 20f ));
        // Every pan or zoom ends in scaleMap(2, 1), which regroups the trackers.
        gMap.setOnCameraIdleListener(this);

        gMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
            }
        });


    }

    /**
     * Returns false when user_balance starts with '-' or the key is missing. Example: "-12.50"
     * gives false, and setTrackerPositions then shows the debt window.
     */
    boolean checkNegativeBalance() {
        boolean goodBalance = true;
        try {
            if ((AfterAuthController.controller.getUserSetting().getString("user_balance").charAt(0) == '-')) {
                goodBalance = false;
                AfterAuthController.controller.getUserSetting().getString("user_balance").replace("-", "");
            }
        } catch (JSONException ignored) {
            goodBalance = false;
        }
        return goodBalance;
    }


    /**
     * Clicks on hidden (alpha 0) trackers are swallowed. A count marker zooms to its stored bounds
     * with 100 px padding, and a tracker's icon or label selects it. Returning true stops the
     * map's default camera move and info window.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        if (marker.getAlpha() == 0) {
            return true;
        }
        for (int i = 0; i< clusterMarkers.size(); i++) {

            if (clusterMarkers.get(i).equals(marker)) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds((LatLngBounds) marker.getTag(), 100);
                gMap.animateCamera(cu);
                return true;
            }
        }

        for (int i=0;i<markers.size();i++) {
            if (( markers.get(i).carLabel.equals(marker) ) || ( markers.get(i).car.equals(marker) )) {
                selectMarker(markers.get(i));

            }
        }
        return true;
    }

    /**
     * The tracker whose info window is open and whose details are polled each cycle; null when
     * none is selected.
     */
    private GpsMapPoint selectedMarker;

    /**
     * Requests details, then centres on the tracker. It keeps the current zoom if above 13, else
     * zooms to 13. Example: zoom 16 stays 16, zoom 8 goes to 13.
     */
    void selectMarker(GpsMapPoint marker) {
        selectedMarker = marker;
        trackerDetailedApi();
        if (gMap.getCameraPosition().zoom > 13) {
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.car.getPosition(), gMap.getCameraPosition().zoom));
        } else {
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.car.getPosition(), 13));
        }
        marker.car.showInfoWindow();
        rootView.findViewById(R.id.TrackingSettingMarker).setVisibility(View.VISIBLE);
    }

    /**
     * Called from the car list; selects the tracker with that sn and closes the list.
     */
    @Override
    public void markerSelected(String sn) {
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).sn.equals(sn)) {
                selectMarker(markers.get(i));
            }
        }
        carList.hide();
    }

    @Override
    public void markerLongSelected(String sn) {
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).sn.equals(sn)) {
                selectMarker(markers.get(i));
                settingTracker.show();
                settingTracker.update(markers.get(i));
            }
        }
        carList.hide();
    }


    @Override
    public void onCameraIdle() {
        scaleMap(2,1);
    }


    @Override
    public void mapConfigInitialized() {

    }

    /**
     * Runs from onMapReady and when the config window reports a change. A stored map type of "non"
     * is saved as "normal"; "normal" and "hybrid" map directly, and any other value gives
     * satellite. With location on, the settings button is raised to 150 dp to clear the location
     * button and the loop starts. With it off, the button sits at 80 dp, the switch is synced and
     * the device marker is removed.
     */
    @Override
    public void updateMap() {
        if (my_db.getString(MyDbKeys.mapType).equals("non")) {
            my_db.set(MyDbKeys.mapType, "normal");
        }

        if (my_db.getString(MyDbKeys.mapType).equals("normal")) {
            if (gMap != null) {
                gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } else if (my_db.getString(MyDbKeys.mapType).equals("hybrid")) {
            if (gMap != null) {
                gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        } else {
            if (gMap != null) {
                gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        }

        if (my_db.getBoolean(MyDbKeys.myLocationStatus)) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rootView.findViewById(R.id.TrackingSettingMarker).getLayoutParams();
            lp.bottomMargin = (int) GlobalFunc.pxFromDp(context, 150);
            rootView.findViewById(R.id.TrackingSettingMarker).setLayoutParams(lp);
            rootView.findViewById(R.id.TrackingShowMyLocation).setVisibility(View.VISIBLE);
            putMyLocation();
        } else {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rootView.findViewById(R.id.TrackingSettingMarker).getLayoutParams();
            lp.bottomMargin = (int) GlobalFunc.pxFromDp(context, 80);
            rootView.findViewById(R.id.TrackingSettingMarker).setLayoutParams(lp);
            if (mapConfig.rootView != null) {
                ((SwitchCompat) mapConfig.rootView.findViewById(R.id.mapTrackingConfigMapMyLocation)).setChecked(my_db.getBoolean(MyDbKeys.myLocationStatus));
            }
            rootView.findViewById(R.id.TrackingShowMyLocation).setVisibility(View.GONE);
            if (myLocationMarker != null) {
                myLocationMarker.remove();
                myLocationMarker = null;
            }
        }
        // Regroups with a 2×2 grid (three columns, two rows), since the clustering setting may
        // have changed.
        scaleMap(2, 2);

        if (gMap != null) {
            gMap.setTrafficEnabled(my_db.getBoolean(MyDbKeys.trafficStatus));
        }
    }


    /**
     * Rebuilt on each putMyLocation call and reused by turnOnGPS.
     */
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Device-position marker at z-index 200, above trackers and count markers; null when not
     * shown.
     */
    private Marker myLocationMarker;
    private int myLocationLoop;

    /**
     * Loops one fix at a time: it requests high-accuracy updates, takes the first result, places
     * or moves the marker, and calls itself again three seconds later. It ends, removing the
     * marker, when stopped or when the setting is off. Only API 23 and above take this path.
     */
    private void putMyLocation() {

        if (stopDelay) {
            if (myLocationMarker != null) {
                myLocationMarker.remove();
                myLocationMarker = null;
            }
            return;
        }

        if (!my_db.getBoolean(MyDbKeys.myLocationStatus)) {
            if (myLocationMarker != null) {
                myLocationMarker.remove();
                myLocationMarker = null;
            }
            return;
        }
        Log.e(GlobalVar.TAG, "sdsdada");

        locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e(GlobalVar.TAG, "1   dsdada");
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.e(GlobalVar.TAG, "2   sdsdada");
                if (isGPSEnabled()) {
                    // Each call starts a new loop; the callback of an earlier one stops at its fix.
                    final int loop = ++myLocationLoop;
                    LocationServices.getFusedLocationProviderClient(getActivity()).requestLocationUpdates(locationRequest, new LocationCallback() {

                        @Override

                        public void onLocationResult(LocationResult locationResult) {

                            super.onLocationResult(locationResult);
                            try {
                                // Removing the callback after its first result gives one fix per
                                // turn of the loop.
                                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(this);
                            } catch (NullPointerException exception) {
                                Log.d(GlobalVar.TAG, exception.getLocalizedMessage());
                            }
                            if (loop != myLocationLoop) {
                                return;
                            }
                            if (locationResult != null && locationResult.getLocations().size() > 0) {

                                // The last location in the batch is the newest.
                                int latestlocIndex = locationResult.getLocations().size() - 1;

                                double lati = locationResult.getLocations().get(latestlocIndex).getLatitude();

                                double longi = locationResult.getLocations().get(latestlocIndex).getLongitude();
                                Log.e(GlobalVar.TAG, "ssaasasasasasasdsdada");
                                if (myLocationMarker == null) {
                                    myLocationMarker = gMap.addMarker(new MarkerOptions().position(new LatLng(lati, longi)));

                                    myLocationMarker.setIcon(GlobalFunc.bitmapDescriptorFromVector(context, R.drawable.image_my_location));
                                    myLocationMarker.setZIndex(200);
                                } else {
                                    myLocationMarker.setPosition(new LatLng(lati, longi));
                                }
                            }

                            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    putMyLocation();
                                }
                            }, 3000);

                        }

                    }, Looper.getMainLooper());
                } else {
                    // The setting is turned off before prompting; updateMap then hides the button
                    // and removes the marker without restarting the loop.
                    my_db.set(MyDbKeys.myLocationStatus, false);
                    updateMap();
                    turnOnGPS();
                }
            } else

            {
                // Without permission, access is requested with code 1 and the setting is switched
                // off.
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                my_db.set(MyDbKeys.myLocationStatus, false);
                updateMap();
            }
        }

    }

    /**
     * Asks the settings client whether locationRequest can be met, so putMyLocation must have
     * built it first. RESOLUTION_REQUIRED opens the system dialog with request code 2; any other
     * failure code is ignored.
     */
    private void turnOnGPS () {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(getContext())
                        .checkLocationSettings(builder.build());

        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied.
                    Toast.showMsg(getContext(), "GPS is already tured on");
                } catch (ApiException e) {
                    switch (e.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog.
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                resolvable.startResolutionForResult(getActivity(), 2);
                            } catch (IntentSender.SendIntentException sendException) {
                                sendException.printStackTrace();
                            }
                            break;
                    }
                }
            }
        });


    }

    /**
     * Only the GPS provider is checked; network-based location alone counts as disabled.
     */
    private boolean isGPSEnabled() {
        LocationManager mlocManager = null;
        boolean enabled = false;

        mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        enabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return enabled;
    }

}
