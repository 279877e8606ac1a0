/*
 * Runs the map screen of the tracker client. An osmdroid MapView shows vehicle markers, POI
 * markers and the device's own position, and a side drawer lists the vehicles. A spinner picks one
 * of three tile sources, and dialogs send mileage and command requests. State is shared through
 * the DNS class and through static fields here (map, infoWindow, filteredList,
 * vehicleListAdapter), so other classes can call the static refresh helpers, which post their view
 * work to the main looper. onCreate builds views and overlays, onResume rebuilds the tile layer
 * and starts location updates, and onPause detaches tiles and stops those updates.
 */
package ua.com.galraria.gpstrackeronline;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Implements IRegisterReceiver so that createMap can hand the activity itself to
 * MapTileProviderBasic for the offline source. The activity's inherited registerReceiver and
 * unregisterReceiver methods satisfy that interface.
 */
@SuppressWarnings("SameParameterValue")
public class MapActivity extends AppCompatActivity implements IRegisterReceiver {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_CODE = 111;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState. The
     * three keys must stay paired between those two methods.
     */
    static final String STATE_ZOOM = "mapZoomLevel";
    static final String STATE_LON = "mapCenterLongitude";
    static final String STATE_LAT = "mapCenterLatitude";

    /**
     * Four interchangeable URL bases handed as one array to MapTileSource for spinner entry 1.
     * DNS.scale is appended when the field initializer runs, so an existing activity keeps the
     * scale it was created with.
     */
    private final String[] googleMapsUrls = {
            "http://mt0.google.com/vt/v=w2.97&lyrs=m@159000000&hl=ru&scale=" + DNS.scale,
            "http://mt1.google.com/vt/v=w2.97&lyrs=m@159000000&hl=ru&scale=" + DNS.scale,
            "http://mt2.google.com/vt/v=w2.97&lyrs=m@159000000&hl=ru&scale=" + DNS.scale,
            "http://mt3.google.com/vt/v=w2.97&lyrs=m@159000000&hl=ru&scale=" + DNS.scale
    };
    /**
     * URL bases for spinner entry 2, drawn through YandexTilesOverlay rather than the plain
     * TilesOverlay.
     */
    private final String[] yandexMapsUrls = {
            "http://vec04.maps.yandex.net/tiles?l=map&v=4.24.2&lang=ru-RU&scale=" + DNS.scale,
            "http://vec03.maps.yandex.net/tiles?l=map&v=4.24.2&lang=ru-RU&scale=" + DNS.scale,
            "http://vec02.maps.yandex.net/tiles?l=map&v=4.24.2&lang=ru-RU&scale=" + DNS.scale,
            "http://vec01.maps.yandex.net/tiles?l=map&v=4.24.2&lang=ru-RU&scale=" + DNS.scale
    };
    /**
     * Static, so it outlives a single activity instance. goToVehicles clears it after its one
     * extra zoom-in, a restored instance clears it in onCreate, and onYesButtonClick sets it back
     * to true so the next launch zooms again.
     */
    static boolean isFirstInstance = true;

    ProgressBar progressBar;
    TextView loading;
    /**
     * Static so the static helpers below can redraw it from any caller. It is reassigned in every
     * onCreate.
     */
    static MapView map;

    InfoWindow myInfoWindow;
    Spinner spinner;
    FloatingActionButton fabVehicles, fabMe;
    ImageButton listButton;
    /**
     * Info window shared by all vehicle markers; updateMapActivity attaches it to each vehicle.
     */
    static InfoWindow infoWindow;
    DrawerLayout panel;
    ListView vehicleList;
    TextView intervalCount;
    private Criteria criteria;
    private MyLocationListener locationListener;
    private LocationManager locationManager;
    /**
     * isFirstLocationStart makes the first onResume ask for the fastest updates.
     * isFirstLocationGet marks the first accepted fix. isLocationPermissionGranted gates the calls
     * that register and remove updates.
     */
    private boolean isFirstLocationStart = true, isFirstLocationGet = true, isLocationPermissionGranted = false;
    private MapTileProviderBasic tileProvider;
    private MapEventsOverlay overlayEventos;
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    private GetVehicleStatus getVehicleStatus;
    /**
     * Application context obtained at class load and used for toasts and the notification builder.
     */
    private static Context context = AppContextProvider.getContext();
    /**
     * Entries of this list are resynced by listSyncAndRefresh. onYesButtonClick sets it to null,
     * and listSyncAndRefresh checks for that.
     */
    static ArrayList<Vehicle> filteredList;
    private static VehicleListAdapter vehicleListAdapter;
    private EditText inputSearch;
    /**
     * dateFormat labels the date buttons in the device's locale; sendDateFormat produces the
     * request parameters.
     */
    private SimpleDateFormat dateFormat, sendDateFormat;
    /**
     * Bounds of the mileage request. onCreate sets them to one day ago and now, and
     * mileageInterface overwrites them.
     */
    private Calendar fromDate, toDate;
    /**
     * Non-null while a command request is running; SendCommand sets it back to null when the
     * request finishes or is cancelled.
     */
    private SendCommand sendCommand;
    /**
     * Last fix accepted by MyLocationListener; onResume reuses it to restore the speed-based
     * update rate.
     */
    private Location selfLocation;

    // A tap on the map clears the vehicle selection
    private MapEventsReceiver mReceive = new MapEventsReceiver() {
        @Override
        public boolean singleTapConfirmedHelper(GeoPoint p) {
            // Clears the chosen flag on every vehicle and sets each marker back to fully opaque
            // before the map and list are redrawn.
            for (Vehicle v : DNS.vehicles) {
                v.setChosen(false);
                v.setAlpha(1.0f);
            }
            invalidateMapAndList();
            return true;
        }

        // Returning true consumes the long press without any action.
        @Override
        public boolean longPressHelper(GeoPoint p) {
            return true;
        }
    };

    /**
     * Replaces each filteredList entry with the DNS.vehicles object of the same name, so the
     * drawer refers to current objects. If several vehicles share a name, the last one in
     * DNS.vehicles wins. It then notifies whichever adapter is currently stored. It touches the
     * adapter, so it must run on the main thread.
     */
    private static void listSyncAndRefresh() {
        // filteredList is null after onYesButtonClick, so there is nothing to sync.
        if (filteredList == null) {
            return;
        }
        for (Vehicle v1 : DNS.vehicles) {
            for (int i = 0; i < filteredList.size(); i++) {
                if (v1.getName().equals(filteredList.get(i).getName())) {
                    filteredList.set(i, v1);
                }
            }
        }
        vehicleListAdapter.notifyDataSetChanged();
    }

    /**
     * Callable from any thread, because the resync is posted to the main looper.
     */
    public static void refreshVehicleListData() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listSyncAndRefresh();
            }
        });
    }

    /**
     * Redraws the map and resyncs the drawer in one main-thread task, so marker and list changes
     * appear together.
     */
    public static void invalidateMapAndList() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                map.invalidate();
                for (Vehicle v1 : DNS.vehicles) {
                    for (int i = 0; i < filteredList.size(); i++) {
                        if (v1.getName().equals(filteredList.get(i).getName())) {
                            filteredList.set(i, v1);
                        }
                    }
                }
                listSyncAndRefresh();
            }
        });
    }

    /**
     * Redraw only, for callers that changed marker state but not list content.
     */
    public static void invalidateMapOnly() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                map.invalidate();
            }
        });
    }

    /**
     * Closing and then showing again rebuilds the bubble from the marker's current data and
     * position. It is posted because info windows are views.
     */
    public static void reopenInfoWindow(final Marker marker) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                marker.closeInfoWindow();
                marker.showInfoWindow();
            }
        });
    }

    /**
     * Fits the view to every vehicle using integer microdegrees (degrees times 1e6). For example,
     * vehicles at latitudes 49.5 and 50.1 give minLat 49500000 and maxLat 50100000. It runs on the
     * calling thread: the button handler calls it directly, while goToVehicles posts it.
     */
    public static void showAllVehicles() {
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLong = Integer.MAX_VALUE, maxLong = Integer.MIN_VALUE;
        GeoPoint point;
        for (Vehicle v : DNS.vehicles) {
            point = v.getPosition();
            if (point.getLatitudeE6() < minLat) {
                minLat = point.getLatitudeE6();
            }
            if (point.getLatitudeE6() > maxLat) {
                maxLat = point.getLatitudeE6();
            }
            if (point.getLongitudeE6() < minLong) {
                minLong = point.getLongitudeE6();
            }
            if (point.getLongitudeE6() > maxLong) {
                maxLong = point.getLongitudeE6();
            }
        }
        // BoundingBoxE6 takes north, east, south, west, so the maxima come before the minima.
        map.zoomToBoundingBox(new BoundingBoxE6(maxLat, maxLong, minLat, minLong));
    }

    /**
     * Posts the fit-to-all-vehicles step. On the first instance only, it also zooms in one more
     * level past the fitted box.
     */
    public static void goToVehicles() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showAllVehicles();
                if (isFirstInstance) {
                    map.getController().zoomIn();
                    isFirstInstance = false;
                }
            }
        });
    }

    /**
     * Markers in DNS outlive the activity, but the info windows were rebuilt in onCreate against
     * the new MapView. Each marker is therefore pointed at the new window, and any marker that was
     * showing its bubble reopens it.
     */
    public void updateMapActivity() {
        if (DNS.vehicles != null) {
            for (Vehicle v : DNS.vehicles) {
                v.setInfoWindow(infoWindow);
                if (v.isInfoShow()) {
                    reopenInfoWindow(v);
                }
            }
        }
        if (DNS.mySelf != null) {
            DNS.mySelf.setInfoWindow(myInfoWindow);
            if (DNS.mySelf.isInfoShow()) {
                reopenInfoWindow(DNS.mySelf);
            }
        }
    }

    /**
     * Rebuilds the tile layer from DNS.lastSpinSel: 0 is offline, 1 and 2 are the online URL sets.
     * onResume and the spinner listener call it. Any other index leaves no new provider in
     * tileProvider.
     */
    public void createMap() {
        // Clears and detaches the map's own provider and any provider made by an earlier call
        // before the replacement is built.
        map.getTileProvider().clearTileCache();
        map.getTileProvider().detach();
        if (tileProvider != null) {
            tileProvider.detach();
        }
        tileProvider = null;
        ITileSource tileSource;
        TilesOverlay tilesOverlay;
        switch (DNS.lastSpinSel) {
            case 0:
                // Offline source: no URLs, and zoom 6 to 18 to match the MapView limits set in
                // onCreate. The provider receives this activity as its IRegisterReceiver.
                tileSource = new MapTileSource("Offline", 6, 18, DNS.tileSize, ".png", null);
                tileProvider = new MapTileProviderBasic(this, null, tileSource, this);
                tilesOverlay = new TilesOverlay(tileProvider, this);
                // Routes tile-completion messages to the map's handler so the view redraws as each
                // tile arrives.
                tileProvider.setTileRequestCompleteHandler(map.getTileRequestCompleteHandler());
                map.getOverlayManager().setTilesOverlay(tilesOverlay);
                break;
            case 1:
                tileSource = new MapTileSource("Google", 6, 18, DNS.tileSize, ".png", googleMapsUrls);
                tileProvider = new MapTileProviderBasic(this);
                tileProvider.setTileSource(tileSource);
                tilesOverlay = new TilesOverlay(tileProvider, this);
                tileProvider.setTileRequestCompleteHandler(map.getTileRequestCompleteHandler());
                map.getOverlayManager().setTilesOverlay(tilesOverlay);
                break;
            case 2:
                tileSource = new MapTileSource("Yandex", 6, 18, DNS.tileSize, ".png", yandexMapsUrls);
                tileProvider = new MapTileProviderBasic(this);
                tileProvider.setTileSource(tileSource);
                // Same provider setup as entry 1, drawn by the YandexTilesOverlay subclass.
                tilesOverlay = new YandexTilesOverlay(tileProvider, this);
                tileProvider.setTileRequestCompleteHandler(map.getTileRequestCompleteHandler());
                map.getOverlayManager().setTilesOverlay(tilesOverlay);
                break;
        }
    }

    /**
     * Builds the screen. If savedInstanceState is null, it starts data loading with most controls
     * hidden. Otherwise it reattaches the existing markers from DNS and hides the loading
     * indicators.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Fullscreen, and the screen stays on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // permitAll removes the thread-policy checks for this thread, so disk and network calls on
        // the main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A new list on every creation, which also replaces the null left by onYesButtonClick.
        filteredList = new ArrayList<>();
        Locale locale = getResources().getConfiguration().locale;
        dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", locale);
        sendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();
        // Calendar is lenient by default. On the 1st of a month, DATE becomes 0 and rolls back to
        // the last day of the previous month, so fromDate is always the same clock time one day
        // earlier.
        fromDate.set(Calendar.DATE, (toDate.get(Calendar.DATE) - 1));

        // All getBestProvider calls in this class use these criteria with enabledOnly true, so
        // only enabled providers that meet them are returned.
        criteria = new Criteria();
        criteria.setSpeedRequired(true);
        criteria.setBearingRequired(true);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Lets DNS reach this activity for its callbacks.
        DNS.setMapContext(this);

        map = ((MapView) findViewById(R.id.map));
        // Starts on the offline source; createMap in onResume then swaps in the tile layer for the
        // spinner's current choice.
        ITileSource tileSource = new MapTileSource("Offline", 6, 18, DNS.tileSize, ".png", null);
        map.setTileSource(tileSource);
        map.setUseDataConnection(false);

        // The events overlay goes in first. osmdroid offers taps to overlays from last to first,
        // so markers added later get taps before this catch-all that clears the selection.
        if (overlayEventos == null) {
            overlayEventos = new MapEventsOverlay(this, mReceive);
        }
        map.getOverlays().add(overlayEventos);

        map.setMultiTouchControls(true);
        // Zoom limits match the 6 to 18 range of every MapTileSource built here.
        map.setMinZoomLevel(6);
        map.setMaxZoomLevel(18);

        fabVehicles = (FloatingActionButton) findViewById(R.id.fabVehicles);
        fabMe = (FloatingActionButton) findViewById(R.id.fabMe);

        listButton = (ImageButton) findViewById(R.id.listButton);

        // Both windows are bound to this MapView instance, which is why updateMapActivity attaches
        // them to markers that already exist.
        infoWindow = new VehicleInfoWindow(R.layout.info_window, map);
        myInfoWindow = new MyInfoWindow(R.layout.my_window, map);

        spinner = (Spinner) findViewById(R.id.onMapSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.maps_array, R.layout.spinner_item);
        spinner.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new spinnerItemSelectListener());
        // Restores the source index kept in DNS across instances.
        spinner.setSelection(DNS.lastSpinSel);

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same builder is reused for the ongoing download notification with id 1, which
        // onYesButtonClick cancels.
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.map_dl))
                .setOngoing(true);

        progressBar = (ProgressBar) findViewById(R.id.mapLoading);

        TextView insteadToolbar = (TextView) findViewById(R.id.devTitle);
        insteadToolbar.setText(DNS.username);

        loading = (TextView) findViewById(R.id.loading);
        intervalCount = (TextView) findViewById(R.id.intervalView);

        panel = (DrawerLayout) findViewById(R.id.activity_map);
        vehicleList = (ListView) findViewById(R.id.vehicleList);
        // The adapter starts over DNS.vehicles directly; the search watcher replaces it.
        vehicleListAdapter = new VehicleListAdapter(this, DNS.vehicles);
        vehicleList.setAdapter(vehicleListAdapter);

        inputSearch = (EditText) findViewById(R.id.inputSearch);
        // Every text change rebuilds the drawer adapter from DNS.vehicles using a case-insensitive
        // substring match on the trimmed input. Names shorter than the untrimmed input are skipped
        // before the match. For example, "ab" matches "Cab 2" but is never tested against "A".
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                filteredList.clear();
                int textLength = inputSearch.getText().length();
                ArrayList<Vehicle> matchingVehicles = new ArrayList<>();
                Vehicle v;
                for (int i = 0; i < DNS.vehicles.size(); i++) {
                    v = DNS.vehicles.get(i);
                    if (textLength <= v.getName().length()) {
                        if (v.getName().toLowerCase().contains(inputSearch.getText().toString().toLowerCase().trim())) {
                            matchingVehicles.add(v);
                        }
                    }
                }
                // The new adapter is stored in the static field, so listSyncAndRefresh notifies
                // the list that is on screen.
                vehicleListAdapter = new VehicleListAdapter(MapActivity.this, matchingVehicles);
                vehicleList.setAdapter(vehicleListAdapter);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        vehicleList.setOnItemClickListener(new DrawerItemClickListener());
        vehicleList.setOnItemLongClickListener(new DrawerItemLongClickListener());

        // A fresh start hides the controls and starts loading data. A restore leaves the controls
        // visible (except fabMe when there is no own marker), hides the progress views, and hands
        // DNS this activity for data callbacks.
        if (savedInstanceState == null) {
            DNS.setPOI(this);

            fabMe.setVisibility(View.INVISIBLE);
            fabVehicles.setVisibility(View.INVISIBLE);
            intervalCount.setVisibility(View.INVISIBLE);
            listButton.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.INVISIBLE);

            DNS.startGettingData(this);
        } else {
            isFirstInstance = false;
            if (DNS.mySelf == null) {
                fabMe.setVisibility(View.INVISIBLE);
            }

            progressBar.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.INVISIBLE);

            updateMapActivity();

            DNS.setGetDataContext(this);
        }
        // Removing before adding keeps each overlay in the list exactly once and places it above
        // the events overlay added earlier.
        if (DNS.poiMarkers != null) {
            map.getOverlays().remove(DNS.poiMarkers);
            map.getOverlays().add(DNS.poiMarkers);
        }
        // The order circle, inMe, mySelf draws the accuracy circle lowest and the own marker on
        // top.
        if (DNS.mySelf != null) {
            map.getOverlays().remove(DNS.mySelf);
            map.getOverlays().remove(DNS.inMe);
            map.getOverlays().remove(DNS.circle);
            map.getOverlays().add(DNS.circle);
            map.getOverlays().add(DNS.inMe);
            map.getOverlays().add(DNS.mySelf);
        }
        // Permission is asked for only when own location display is enabled.
        if (DNS.isMyLocationShow) {
            checkLocationPermission();
        }
        // The listener and manager are created at the end of onCreate, before onResume, which
        // needs both.
        locationListener = new MyLocationListener();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * On API 23 and later, the permission is checked at run time and requested if missing; the
     * answer arrives in onRequestPermissionsResult. Earlier versions grant it at install time, so
     * the flag is set at once.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
            } else {
                isLocationPermissionGranted = true;
            }
        } else {
            isLocationPermissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_CODE:
                // Only one permission is requested, so only grantResults[0] is checked. A denial
                // or an empty result leaves the flag false.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isLocationPermissionGranted = true;
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves zoom and center so a recreated activity opens on the same view.
        outState.putInt(STATE_ZOOM, map.getZoomLevel());
        outState.putDouble(STATE_LON, map.getMapCenter().getLongitude());
        outState.putDouble(STATE_LAT, map.getMapCenter().getLatitude());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Zoom is applied before the center, then the framework restores view state through the
        // super call.
        map.getController().setZoom(savedInstanceState.getInt(STATE_ZOOM));
        map.getController().setCenter(new GeoPoint(savedInstanceState.getDouble(STATE_LAT),
                savedInstanceState.getDouble(STATE_LON)));
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only the no button is given a listener here.
     */
    public void onExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.exit_popup, null));
        dialog.setCanceledOnTouchOutside(false);

        Button noButton = (Button) dialog.findViewById(R.id.noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only otherwise asks whether to exit.
        if (panel.isDrawerOpen(Gravity.LEFT)) {
            panel.closeDrawer(Gravity.LEFT);
        } else {
            onExitDialog();
        }
    }

    public void onShowAllMarkersButtonClick(View v) {
        showAllVehicles();
    }

    public void onShowMeButtonClick(View v) {
        // Does nothing until the first own fix has created DNS.mySelf.
        if (DNS.mySelf != null) {
            map.getController().animateTo(DNS.mySelf.getPosition());
        }
    }

    public void onPanelButtonClick(View v) {
        if (panel.isDrawerOpen(Gravity.LEFT)) {
            panel.closeDrawer(Gravity.LEFT);
        } else {
            panel.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Shuts down in this order: drops the drawer list, re-arms the first-zoom flag, stops polling
     * and any map download, cancels notification 1, deletes the partial file that carries the "dl"
     * suffix, then finishes the activity.
     */
    public void onYesButtonClick(View v) {
        if (filteredList != null) {
            filteredList.clear();
            filteredList = null;
        }

        isFirstInstance = true;
        DNS.stopGettingData();
        DNS.stopMapDownload();
        mNotifyManager.cancel(1);
        new File(DNS.mapFilePath + "dl").delete();
        finish();
    }

    /**
     * Centers on the tapped vehicle, moves the chosen flag to it alone, and refreshes the list.
     */
    public void onVehicleClick(Vehicle vehicle) {
        map.getController().animateTo(vehicle.getPosition());
        for (Vehicle v : DNS.vehicles) {
            if (v.isChosen()) {
                v.setChosen(false);
            }
        }
        vehicle.setChosen(true);
        listSyncAndRefresh();
    }

    public boolean onVehicleLongClick(Vehicle vehicle) {
        deviceMenu(vehicle);
        return true;
    }

    /**
     * Entry menu for one vehicle. Mileage opens with the current bounds kept, because both
     * arguments are null.
     */
    public void deviceMenu(final Vehicle vehicle) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.device_menu, null));
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) dialog.findViewById(R.id.devName)).setText(vehicle.getName());

        Button mileageButton = (Button) dialog.findViewById(R.id.mileageButton);
        mileageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mileageInterface(vehicle, null, null);
                dialog.dismiss();
            }
        });
        Button commandButton = (Button) dialog.findViewById(R.id.commandButton);
        commandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandInterface(vehicle);
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the mileage dialog and stores at most one new bound. For example, from set and to null
     * replaces only fromDate, and both null keeps both. Each date button dismisses this dialog and
     * opens datePicker, which calls back here with the picked Calendar.
     */
    public void mileageInterface(final Vehicle vehicle, Calendar from, Calendar to) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.mileage_intefrace, null));
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) dialog.findViewById(R.id.devName)).setText(vehicle.getName());

        if (from != null && to == null) {
            fromDate = from;
        } else if (from == null && to != null) {
            toDate = to;
        }

        Button fromDateButton = (Button) dialog.findViewById(R.id.fromDateButton);
        fromDateButton.setText(dateFormat.format(fromDate.getTime()));
        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes fromDate's fields so the picker opens on the current lower bound; type 0
                // makes the result come back as the from argument.
                int day = fromDate.get(Calendar.DAY_OF_MONTH);
                int month = fromDate.get(Calendar.MONTH);
                int year = fromDate.get(Calendar.YEAR);
                int hour = fromDate.get(Calendar.HOUR_OF_DAY);
                int minute = fromDate.get(Calendar.MINUTE);
                datePicker(vehicle, day, month, year, hour, minute, 0);
                dialog.dismiss();
            }
        });

        Button toDateButton = (Button) dialog.findViewById(R.id.toDateButton);
        toDateButton.setText(dateFormat.format(toDate.getTime()));
        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int day = toDate.get(Calendar.DAY_OF_MONTH);
                int month = toDate.get(Calendar.MONTH);
                int year = toDate.get(Calendar.YEAR);
                int hour = toDate.get(Calendar.HOUR_OF_DAY);
                int minute = toDate.get(Calendar.MINUTE);
                datePicker(vehicle, day, month, year, hour, minute, 1);
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMenu(vehicle);
                dialog.dismiss();
            }
        });

        Button sendReqButton = (Button) dialog.findViewById(R.id.sendReqButton);
        sendReqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a status request is pending, taps on send do nothing and the dialog stays
                // open.
                if (getVehicleStatus == null) {
                    getVehicleStatus = new GetVehicleStatus(vehicle);
                    // Parameters go in the order URL, username, password, serial, from, to. Both
                    // bounds are formatted as yyyy-MM-dd HH:mm:ss.
                    getVehicleStatus.executeOnExecutor(
                            DNS.THREAD_POOL_EXECUTOR,
                            "https://tracker.example/?loc=get_mobile_stat",
                            DNS.username,
                            DNS.password,
                            vehicle.getSn(),
                            sendDateFormat.format(fromDate.getTime()),
                            sendDateFormat.format(toDate.getTime())
                    );
                    Toast.makeText(context, vehicle.getName() + " - " + getString(R.string.cmd_sended), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * type 0 edits the lower bound and 1 edits the upper one. The month is zero-based, as in
     * Calendar, and updateDate takes it the same way, so it is passed through unchanged.
     */
    public void datePicker(final Vehicle vehicle, int day, int month, int year, int hour, int minute, final int type) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.date_picker, null));
        dialog.setCanceledOnTouchOutside(false);

        final CustomDatePicker datePicker = (CustomDatePicker) dialog.findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(false);
        datePicker.updateDate(year, month, day);

        final CustomTimePicker timePicker = (CustomTimePicker) dialog.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        // API 23 added setHour and setMinute; older versions use the current-hour and
        // current-minute setters.
        if (Build.VERSION.SDK_INT >= 23) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mileageInterface(vehicle, null, null);
                dialog.dismiss();
            }
        });

        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The five-argument set changes year through minute only, so seconds and
                // milliseconds remain those of the moment OK is pressed.
                Calendar c = Calendar.getInstance();

                if (Build.VERSION.SDK_INT >= 23) {
                    c.set(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth(),
                            timePicker.getHour(),
                            timePicker.getMinute());
                } else {
                    c.set(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute());
                }

                // Returns to the mileage dialog with the picked time in the slot that matches
                // type.
                if (type == 0) {
                    mileageInterface(vehicle, c, null);
                } else {
                    mileageInterface(vehicle, null, c);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
        // The window size is set after show so the picker dialog spans the screen width and fits
        // its content height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    public void commandInterface(final Vehicle vehicle) {
        // cmdStatus 2 is set by SendCommand after a successful send, so a vehicle with a command
        // already sent gets only a toast.
        if (vehicle.cmdStatus != 2) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(getLayoutInflater().inflate(R.layout.cmd_intefrace, null));
            dialog.setCanceledOnTouchOutside(false);
            ((TextView) dialog.findViewById(R.id.devName)).setText(vehicle.getName());

            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceMenu(vehicle);
                    dialog.dismiss();
                }
            });

            Button sendCommandButton = (Button) dialog.findViewById(R.id.sendCmdButton);
            sendCommandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView cmdPass = (TextView) dialog.findViewById(R.id.cmdPassword);
                    RadioGroup cmdId = (RadioGroup) dialog.findViewById(R.id.cmdRadioGroup);
                    // The command id is the position of the checked radio button plus one; for
                    // example, the third button gives cmdType 3. It is also appended to the
                    // request URL.
                    vehicle.cmdType = cmdId.indexOfChild(cmdId.findViewById(cmdId.getCheckedRadioButtonId())) + 1;
                    // Only one command request runs at a time. The dialog passed to SendCommand is
                    // dismissed only when the server returns an index.
                    if (sendCommand == null) {
                        sendCommand = new SendCommand(vehicle, dialog);
                        sendCommand.executeOnExecutor(
                                DNS.THREAD_POOL_EXECUTOR,
                                "https://tracker.example/?loc=mobile_send_command&id=" + vehicle.cmdType,
                                DNS.username,
                                DNS.password,
                                vehicle.getSn(),
                                cmdPass.getText().toString());
                    }
                }
            });
            dialog.show();
        } else {
            Toast.makeText(context, vehicle.getName() + " - " + getString(R.string.cmd_sended_already), Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * message[0] is the title and message[1] is the body, so at least two strings are required.
     * Share sends both, joined by a newline, through the system chooser.
     */
    public void showAlert(boolean isShare, final String... message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.map_alert, null));
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) dialog.findViewById(R.id.devName)).setText(message[0]);
        TextView message2 = (TextView) dialog.findViewById(R.id.cancelMessage);
        message2.setText(message[1]);

        Button cancelButton = (Button) dialog.findViewById(R.id.closeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageButton shareButton = (ImageButton) dialog.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message[0] + "\n" + message[1]);
                startActivity(Intent.createChooser(share, getText(R.string.share_data)));
            }
        });
        // The share button stays in the layout but is hidden when sharing is off.
        if (!isShare) {
            shareButton.setVisibility(View.INVISIBLE);
        }

        dialog.show();
    }

    /**
     * Offers to download the offline map. Either choice dismisses the dialog, and the dismiss
     * listener always moves the spinner off the offline entry, because that source has no file
     * yet.
     */
    public void downloadDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.map_dl, null));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Returns to the last online source, or to entry 2 when the last choice was
                // offline.
                if (DNS.lastSpinSel != 0) {
                    spinner.setSelection(DNS.lastSpinSel);
                } else {
                    spinner.setSelection(2);
                }
            }
        });

        Button onlineButton = (Button) dialog.findViewById(R.id.onlineButton);
        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageButton downloadButton = (ImageButton) dialog.findViewById(R.id.downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Toast.makeText(context, getText(R.string.map_dl), Toast.LENGTH_SHORT).show();
                // Indeterminate progress (0, 0, true) on an ongoing notification with id 1, shown
                // until it is cancelled.
                mBuilder.setContentTitle(getText(R.string.app_name))
                        .setContentText(getText(R.string.map_dl))
                        .setSmallIcon(R.drawable.app_logo)
                        .setOngoing(true)
                        .setProgress(0, 0, true);
                mNotifyManager.notify(1, mBuilder.build());
                DNS.getMap(MapActivity.this);
            }
        });

        dialog.show();
    }

    /**
     * Chooses the update rate and own-marker icon from the current speed. Registering the same
     * listener again replaces its earlier request. Speed comes in metres per second and is
     * converted to km/h; for example, 5 m/s gives 18 km/h, which falls in the 10 to 35 band:
     * updates every 3000 ms or 15 m, with the bike icon.
     */
    private void setLocationSettings(Location location) {
        if (isLocationPermissionGranted && locationManager.getBestProvider(criteria, true) != null) {
            float speed = location.getSpeed() * 3.6f;
            // Below 50 m accuracy, the rate follows speed. Otherwise the provider is asked for
            // updates as fast as possible, to improve the fix.
            if (location.getAccuracy() < 50) {
                if (speed < 1) {
                    locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 10000, 10, locationListener);
                    if (Build.VERSION.SDK_INT >= 21) {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.star, null));
                    } else {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.star));
                    }
                }
                if (speed >= 1 && speed < 10) {
                    locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 2000, 3, locationListener);
                    if (Build.VERSION.SDK_INT >= 21) {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.man, null));
                    } else {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.man));
                    }
                }
                if (speed >= 10 && speed <= 35) {
                    locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 3000, 15, locationListener);
                    if (Build.VERSION.SDK_INT >= 21) {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.bike, null));
                    } else {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.bike));
                    }
                }
                if (speed >= 35 && speed <= 100) {
                    locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 4000, 25, locationListener);
                    if (Build.VERSION.SDK_INT >= 21) {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.car, null));
                    } else {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.car));
                    }
                }
                if (speed > 100 && speed <= 200) {
                    locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 5000, 70, locationListener);
                    if (Build.VERSION.SDK_INT >= 21) {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.f1, null));
                    } else {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.f1));
                    }
                }
                if (speed > 200) {
                    locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 7000, 100, locationListener);
                    if (Build.VERSION.SDK_INT >= 21) {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.alien, null));
                    } else {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.alien));
                    }
                }
                // Any animation on the own-position button stops once a precise fix is reached.
                fabMe.clearAnimation();
            } else {
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 0, 0, locationListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tile layer is rebuilt on every resume because onPause detached the provider.
        createMap();

        // The first resume with permission asks for the fastest updates, to get an initial fix.
        // Later resumes restore the speed-based rate from the last fix, if one exists.
        if (isFirstLocationStart && isLocationPermissionGranted && locationManager.getBestProvider(criteria, true) != null) {
            isFirstLocationStart = false;
            locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 0, 0, locationListener);
        } else if (selfLocation != null) {
            setLocationSettings(selfLocation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tile loading and location updates stop while the screen is not visible.
        tileProvider.detach();
        if (isLocationPermissionGranted) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tileProvider.detach();
    }

    public void showStatus(String name, String status) {
        try {
            // A reply with a distance_lenght field shows only that value. Text that is not JSON,
            // or lacks that key, throws JSONException and is shown as received.
            JSONObject response_json = new JSONObject(status);
            String message = response_json.getString("distance_lenght");
            showAlert(true, name, message);
        } catch (JSONException e) {
            showAlert(true, name, status);
        }
    }

    private class spinnerItemSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Offline (0) is applied only when the map file exists. Otherwise the user is offered
            // a download, or, if a download is running, the spinner reverts just as
            // downloadDialog's dismiss listener does.
            if (position == 0) {
                if (!new File(DNS.mapFilePath).exists()) {
                    if (!DNS.isMapDownloading) {
                        downloadDialog();
                    } else {
                        Toast.makeText(context, R.string.map_dl, Toast.LENGTH_SHORT).show();
                        if (DNS.lastSpinSel != 0) {
                            spinner.setSelection(DNS.lastSpinSel);
                        } else {
                            spinner.setSelection(2);
                        }
                    }
                } else {
                    DNS.lastSpinSel = position;
                    createMap();
                    map.invalidate();
                }
            } else {
                DNS.lastSpinSel = position;
                createMap();
                map.invalidate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Casts the tapped list item to Vehicle and centers the map on it.
            onVehicleClick((Vehicle) parent.getItemAtPosition(position));
        }
    }

    private class DrawerItemLongClickListener implements ListView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            return onVehicleLongClick((Vehicle) parent.getItemAtPosition(position));
        }
    }

    /**
     * Status request for one vehicle. Clearing the outer field on completion or cancel re-enables
     * the send button in mileageInterface.
     */
    private class GetVehicleStatus extends PostRequest {
        private Vehicle v;

        public GetVehicleStatus(Vehicle v) {
            this.v = v;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            getVehicleStatus = null;
        }

        @Override
        protected void onPostExecute(String s) {
            getVehicleStatus = null;
            // An empty reply gets only a toast; any other reply goes through showStatus.
            if (!s.isEmpty()) {
                showStatus(v.getName(), s);
            } else {
                showToast(v.getName() + " - " + getString(R.string.req_was));
            }
        }
    }

    /**
     * Command request holding the vehicle and its dialog, so success can mark the vehicle and
     * close the dialog.
     */
    private class SendCommand extends PostRequest {
        private Vehicle v;
        private Dialog d;

        public SendCommand(Vehicle v, Dialog d) {
            this.v = v;
            this.d = d;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            sendCommand = null;
        }

        @Override
        protected void onPostExecute(String s) {
            sendCommand = null;
            // "-1" is a wrong command password, "-2" failed authorization, and an empty string is
            // treated as no connection. Any other reply is parsed as the command index.
            switch (s) {
                case "-1":
                    Toast.makeText(context, v.getName() + " - " + getString(R.string.cmd_wrong_pass), Toast.LENGTH_SHORT).show();
                    break;
                case "-2":
                    Toast.makeText(context, v.getName() + " - " + getString(R.string.error_wrong_auth), Toast.LENGTH_SHORT).show();
                    break;
                case "":
                    Toast.makeText(context, v.getName() + " - " + getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(context, v.getName() + " - " + getString(R.string.cmd_sended), Toast.LENGTH_SHORT).show();
                    // Status 2 makes commandInterface refuse further commands for this vehicle.
                    v.cmdStatus = 2;
                    v.cmdIndex = Integer.parseInt(s);
                    listSyncAndRefresh();
                    d.dismiss();
                    break;
            }
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes with accuracy worse than 150 m are ignored.
            if (location.getAccuracy() <= 150) {
                GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
                // The first fix creates the direction marker, the own marker and the accuracy
                // circle in DNS, then shows the button that centers on them. Later fixes only move
                // and update these objects.
                if (DNS.mySelf == null) {
                    DNS.inMe = new Marker(map);
                    if (Build.VERSION.SDK_INT >= 21) {
                        DNS.inMe.setIcon(getResources().getDrawable(R.drawable.me, null));
                    } else {
                        DNS.inMe.setIcon(getResources().getDrawable(R.drawable.me));
                    }
                    DNS.inMe.setInfoWindow(null);
                    DNS.inMe.setPosition(point);
                    DNS.inMe.setRotation(location.getBearing());

                    DNS.mySelf = new MySelf(map);
                    if (Build.VERSION.SDK_INT >= 21) {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.star, null));
                    } else {
                        DNS.mySelf.setIcon(getResources().getDrawable(R.drawable.star));
                    }
                    DNS.mySelf.setInfoWindow(myInfoWindow);
                    DNS.mySelf.setPosition(point);
                    DNS.mySelf.setSpeed(location.getSpeed());
                    DNS.mySelf.setAccuracy(location.getAccuracy());
                    DNS.mySelf.setProvider(location.getProvider());

                    DNS.circle = new Polygon(MapActivity.this);
                    // The circle radius is the fix accuracy in metres, centered on the fix.
                    DNS.circle.setPoints(Polygon.pointsAsCircle(point, location.getAccuracy()));
                    DNS.circle.setFillColor(Color.parseColor("#4671ABD8"));
                    DNS.circle.setStrokeColor(Color.parseColor("#8071ABD8"));
                    DNS.circle.setStrokeWidth(DNS.dpi);
                    DNS.circle.setPoints(Polygon.pointsAsCircle(point, location.getAccuracy()));

                    map.getOverlays().add(DNS.circle);
                    map.getOverlays().add(DNS.inMe);
                    map.getOverlays().add(DNS.mySelf);
                    fabMe.setVisibility(View.VISIBLE);
                } else {
                    DNS.inMe.setPosition(point);
                    DNS.inMe.setRotation(location.getBearing());

                    DNS.mySelf.setPosition(point);
                    DNS.mySelf.setSpeed(location.getSpeed());
                    DNS.mySelf.setAccuracy(location.getAccuracy());
                    DNS.mySelf.setProvider(location.getProvider());

                    DNS.circle.setPoints(Polygon.pointsAsCircle(point, location.getAccuracy()));

                    if (DNS.mySelf.isInfoShow()) {
                        reopenInfoWindow(DNS.mySelf);
                    }
                }
                // After the first fix, the fastest-rate registration from onResume is removed;
                // setLocationSettings then registers again at the rate that matches speed.
                if (isFirstLocationGet) {
                    isFirstLocationGet = false;
                    if (isLocationPermissionGranted) {
                        locationManager.removeUpdates(locationListener);
                    }
                }
                selfLocation = location;
                setLocationSettings(location);
                map.invalidate();
                // While the own marker is watched, the map follows each accepted fix.
                if (DNS.mySelf.isWatched()) {
                    map.getController().animateTo(DNS.mySelf.getPosition());
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (isLocationPermissionGranted) {
                locationManager.getLastKnownLocation(provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
