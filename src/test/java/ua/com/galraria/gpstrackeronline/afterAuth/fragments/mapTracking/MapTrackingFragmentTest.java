/*
 * Robolectric tests of the live map against the test backend's seeded accounts: demo with three
 * trackers, a blocked account and a debtor. A tracker's marker is the one whose title holds "lon
 * lat" of its position in the backend state, so car() reads that position under the state's lock.
 * Count markers are the ones tagged with bounds. Tests change the state under the lock and then
 * wait: with Backend.until, which runs only due tasks, or with meanwhile, which moves the looper
 * clock 250 ms per round so that the map's periodic poll fires. Covered are marker details and the
 * geocoded address, polling, clustering, the car list, map type and traffic, own location, the
 * blocked and debt windows, and the session ending on a refused token.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.State;
import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

@RunWith(RobolectricTestRunner.class)
public class MapTrackingFragmentTest {

    @Test
    public void liveMapShowsEveryTrackerAndTheDetailsOfTheTappedOne() {
        Backend.fresh();
        MapTrackingFragment map = openMap("demo", "demo123");
        assertEquals(3, cars(map).size());
        // Six markers: the three titled tracker markers and three untitled ones, which the loop
        // checks carry a drawn bitmap.
        assertEquals(6, map.gMap.getMarkers().size());
        for (Marker label : map.gMap.getMarkers()) {
            if (label.getTitle() == null) {
                assertNotNull(label.getIcon().getBitmap());
            }
        }
        Marker skoda = car(map, "864000000000002");
        assertEquals(50.5010, skoda.getPosition().latitude, 1e-6);

        map.gMap.performMarkerClick(skoda);
        // The window is ready once it has laid out seven detail rows; the last row holds the
        // tracker's model.
        Backend.until(() -> rows(skoda) != null && rows(skoda).getChildCount() == 7);
        assertEquals("TK103", ((TextView) rows(skoda).getChildAt(6).findViewById(R.id.PopupLineValue)).getText().toString());
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.TrackingSettingMarker).getVisibility());
        // The address line shows the stand-in geocoder's place for the position, and follows it.
        Backend.until(() -> "Obolon, Kyiv".equals(address(skoda)));
        synchronized (Backend.server.state) {
            // The skoda reference is kept, because after this move car() would look for the new
            // coordinates in the title.
            place("864000000000002", 50.4648, 30.5152);
        }
        // Only a poll, driven by the moving clock, fetches the new position and a fresh address.
        meanwhile(() -> "Podil, Kyiv".equals(address(skoda)));
        // The van's icon, whose name holds no colour word, is the backend's image.
        assertNotNull(car(map, "864000000000001").getIcon());

        // A tap on the map away from a marker hides the settings button again.
        map.gMap.performMapClick(skoda.getPosition());
        assertEquals(View.GONE, map.getView().findViewById(R.id.TrackingSettingMarker).getVisibility());
    }

    @Test
    public void theInfoWindowShowsTheTappedTrackersOwnStreet() throws InterruptedException {
        Backend.fresh();
        MapTrackingFragment map = openMap("demo", "demo123");
        Marker skoda = car(map, "864000000000002");
        map.gMap.performMarkerClick(skoda);
        Backend.until(() -> "Obolon, Kyiv".equals(address(skoda)));
        // Counts the Volley worker threads before the window is shown again. Five reopenings must
        // not start any new request queue.
        long workers = volleyWorkers();
        for (int i = 0; i < 5; i++) {
            skoda.showInfoWindow();
        }
        assertEquals(workers, volleyWorkers());

        Marker van = car(map, "864000000000001");
        map.gMap.performMarkerClick(van);
        // The replies to the Skoda's lookups come after the van's window opened.
        Thread.sleep(500);
        ShadowLooper main = shadowOf(getMainLooper());
        // Tasks run one at a time, so the van's window is checked after each reply and must never
        // show the Skoda's street, even briefly.
        while (!main.isIdle()) {
            main.runOneTask();
            assertNotEquals("Obolon, Kyiv", address(van));
        }
        Backend.until(() -> State.placeNear(van.getPosition().latitude, van.getPosition().longitude).equals(address(van)));
        // Back to the Skoda, whose rows are kept: its window waits for its own street.
        map.gMap.performMarkerClick(skoda);
        // The Skoda's window is blank at once rather than showing another tracker's street, until
        // its own lookup answers.
        assertEquals("", address(skoda));
        Backend.until(() -> "Obolon, Kyiv".equals(address(skoda)));
    }

    @Test
    public void positionsArePolledWhileTheMapIsInFront() {
        Backend.fresh();
        MapTrackingFragment map = openMap("demo", "demo123");
        Marker skoda = car(map, "864000000000002");
        synchronized (Backend.server.state) {
            place("864000000000002", 50.5200, 30.4000);
        }
        // An exact comparison, because the value comes back parsed from the same decimal.
        meanwhile(() -> skoda.getPosition().latitude == 50.5200);
        assertEquals(30.4000, skoda.getPosition().longitude, 1e-9);
        // A tracker taken off the account leaves the map.
        synchronized (Backend.server.state) {
            Backend.server.state.trackers.remove(Backend.server.state.tracker("864000000000003"));
        }
        // The next poll drops the removed tracker's marker.
        meanwhile(() -> cars(map).size() == 2);
    }

    @Test
    public void theMapsViewMadeAgainKeepsItsWindowsAndShowsTheTrackers() throws InterruptedException {
        Backend.fresh();
        MapTrackingFragment map = openMap("demo", "demo123");
        // A poll's positions reply comes in just as the view is made again.
        synchronized (Backend.server.state) {
            // Seven seconds of looper time pass a poll interval, so a positions request goes out.
            // The sleep that follows lets its reply come back while the view is rebuilt.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        }
        Thread.sleep(500);
        GoogleMap before = map.gMap;
        FragmentManager host = map.getParentFragmentManager();
        // Detach then attach destroys and recreates the fragment's view, so a new GoogleMap object
        // is expected.
        host.beginTransaction().detach(map).commitNow();
        host.beginTransaction().attach(map).commitNow();
        meanwhile(() -> map.gMap != before && cars(map).size() == 3);
        tap(map, R.id.TrackingMapSettingBut);
        // The settings window still opens after the rebuild.
        assertFalse(map.mapConfig.isHidden());
    }

    @Test
    public void overlappingTrackersShareOneCountMarker() {
        Backend.fresh();
        synchronized (Backend.server.state) {
            // The van is put far from the other two, which sit 0.0005° apart and so overlap.
            place("864000000000001", 50.4400, 30.6000).moving = false;
            place("864000000000002", 50.4600, 30.4500);
            place("864000000000003", 50.4605, 30.4505);
        }
        MapTrackingFragment map = openMap("demo", "demo123");
        Marker van = car(map, "864000000000001");
        tap(map, R.id.TrackingMapSettingBut);
        ((SwitchCompat) map.mapConfig.getView().findViewById(R.id.mapTrackingConfigClustering)).performClick();
        Backend.until(() -> true);
        List<Marker> counts = countMarkers(map);
        assertEquals(1, counts.size());
        // The clustered trackers are hidden with alpha 0 while the lone van stays fully visible.
        assertEquals(0f, car(map, "864000000000002").getAlpha(), 0);
        assertEquals(0f, car(map, "864000000000003").getAlpha(), 0);
        assertEquals(1f, van.getAlpha(), 0);

        // A tap on the count marker breaks up the cluster: the wait ends when no count marker is
        // left.
        map.gMap.performMarkerClick(counts.get(0));
        Backend.until(() -> countMarkers(map).isEmpty());
        assertEquals(1f, car(map, "864000000000002").getAlpha(), 0);
    }

    @Test
    public void carListSelectsATracker() {
        Backend.fresh();
        MapTrackingFragment map = openMap("demo", "demo123");
        tap(map, R.id.TrackingCarBut);
        assertFalse(map.carList.isHidden());
        RecyclerView list = map.carList.getView().findViewById(R.id.mapTrackingCarListRecycle);
        Backend.until(() -> list.getChildCount() == 3);
        ((EditText) map.carList.getView().findViewById(R.id.mapTrackingCarListEditText)).setText("skoda");
        Backend.until(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Skoda Octavia", ((TextView) row.findViewById(R.id.carListTitle)).getText().toString());
        row.performClick();
        Backend.until(() -> map.carList.isHidden());
        Marker skoda = car(map, "864000000000002");
        Backend.until(() -> rows(skoda) != null);
        // Choosing from the list closes it and opens that tracker's info window.
        assertTrue(skoda.isInfoWindowShown());
    }

    @Test
    public void mapConfigSwitchesTheMapTypeAndTraffic() {
        Backend.fresh();
        MapTrackingFragment map = openMap("demo", "demo123");
        tap(map, R.id.TrackingMapSettingBut);
        TextView type = map.mapConfig.getView().findViewById(R.id.mapTrackingConfigMapTypeMap);
        assertEquals(map.getString(R.string.standart), type.getText().toString());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.gMap.getMapType());

        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID};
        int[] names = {R.string.standart, R.string.sattelite, R.string.hybrid};
        // The order 2, 1, 0 makes each choice differ from the current type, starting from normal
        // and ending back on it.
        for (int i : new int[] {2, 1, 0}) {
            type.performClick();
            Backend.until(() -> true);
            assertFalse(map.mapConfig.typesList.isHidden());
            RecyclerView list = map.mapConfig.typesList.getView().findViewById(R.id.ConfigMapTypesListRecycleView);
            Backend.until(() -> list.getChildCount() == 3);
            // Row i of the list stands for types[i] and names[i].
            list.getChildAt(i).performClick();
            Backend.until(() -> map.mapConfig.typesList.isHidden());
            assertEquals(types[i], map.gMap.getMapType());
            assertEquals(map.getString(names[i]), type.getText().toString());
        }

        ((SwitchCompat) map.mapConfig.getView().findViewById(R.id.mapTrackingConfigMapTraffic)).performClick();
        assertTrue(map.gMap.isTrafficEnabled());
    }

    @Test
    public void myLocationShowsTheDevicesFix() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the GPS provider enabled before sign-in, so the map can read
        // the device's location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Backend.fresh();
        MapTrackingFragment map = openMap("demo", "demo123");
        tap(map, R.id.TrackingMapSettingBut);
        ((SwitchCompat) map.mapConfig.getView().findViewById(R.id.mapTrackingConfigMapMyLocation)).performClick();
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.TrackingShowMyLocation).getVisibility());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.4400);
        fix.setLongitude(30.5500);
        shadowOf(manager).simulateLocation(fix);
        // The own-location marker is added as the seventh, after the six markers of the trackers.
        Backend.until(() -> map.gMap.getMarkers().size() == 7);
        Marker me = map.gMap.getMarkers().get(6);
        assertEquals(50.4400, me.getPosition().latitude, 1e-9);
        // A z-index of 200 keeps it drawn above the tracker markers.
        assertEquals(200f, me.getZIndex(), 0);
        map.mapConfig.getView().findViewById(R.id.mapTrackingConfigMapClose).performClick();
        tap(map, R.id.TrackingShowMyLocation);
        // The button moves the camera to the last fix.
        assertEquals(50.4400, map.gMap.getCameraPosition().target.latitude, 1e-9);

        // Each change of the map's settings asks for the location again: one fix at a time still.
        SwitchCompat traffic = map.mapConfig.getView().findViewById(R.id.mapTrackingConfigMapTraffic);
        // Two changes of settings, each of which asks for the location again.
        traffic.performClick();
        traffic.performClick();
        for (int i = 0; i < 2; i++) {
            shadowOf(manager).simulateLocation(new Location(fix));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        // However often location was asked for, the GPS provider holds a single listener.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void myLocationWithoutPermissionAsksForItAndStaysOff() {
        Backend.fresh();
        MapTrackingFragment map = openMap("demo", "demo123");
        tap(map, R.id.TrackingMapSettingBut);
        SwitchCompat myLocation = map.mapConfig.getView().findViewById(R.id.mapTrackingConfigMapMyLocation);
        myLocation.performClick();
        // No location permission is granted in this test, so the switch flips back off.
        assertFalse(myLocation.isChecked());
        assertEquals(View.GONE, map.getView().findViewById(R.id.TrackingShowMyLocation).getVisibility());
    }

    @Test
    public void aBlockedAccountSeesTheBlockedWindow() {
        Backend.fresh();
        MapTrackingFragment map = (MapTrackingFragment) App.signIn("blocked", "block123").current;
        Backend.until(() -> map.youAreBlocked.isVisible());
        assertTrue(map.youHaveDebt.isHidden());
        TextView balance = map.youAreBlocked.getView().findViewById(R.id.TrackingBlockBalText);
        assertEquals(map.getString(R.string.balance) + ": -420.00 " + map.getString(R.string.uah), balance.getText().toString());
        // Once the account is unblocked, the map's next poll finds out and closes the window.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Backend.until(Backend::answered);
        synchronized (Backend.server.state) {
            Backend.server.state.account("blocked").blocked = false;
        }
        meanwhile(() -> map.youAreBlocked.isHidden());
    }

    @Test
    public void aNegativeBalanceShowsTheDebtWindow() {
        Backend.fresh();
        MapTrackingFragment map = openMap("debtor", "debt123");
        Backend.until(() -> map.youHaveDebt.isVisible());
        TextView balance = map.youHaveDebt.getView().findViewById(R.id.TrackingDebtBalText);
        assertEquals(map.getString(R.string.balance) + ": -35.50 " + map.getString(R.string.uah), balance.getText().toString());
        assertTrue(map.youAreBlocked.isHidden());
    }

    @Test
    public void aSelectedTrackersRequestsAlsoEndTheSessionOnce() {
        Backend.fresh();
        AfterAuthController c = App.signIn("demo", "demo123");
        MapTrackingFragment map = (MapTrackingFragment) c.current;
        Backend.until(() -> map.gMap != null && cars(map).size() == 3);
        Marker skoda = car(map, "864000000000002");
        map.gMap.performMarkerClick(skoda);
        Backend.until(() -> rows(skoda) != null && rows(skoda).getChildCount() == 7);
        synchronized (Backend.server.state) {
            Backend.server.state.account("demo").tokens.clear();
        }
        // The poll asks for the detail and the positions together: both are refused.
        meanwhile(c::isFinishing);
        // A further 500 ms of wall time lets the second refused reply arrive before the started
        // screens are counted.
        long end = System.currentTimeMillis() + 500;
        Backend.until(() -> System.currentTimeMillis() > end);
        int signInScreens = 0;
        // Drains every intent the screen started and counts those that open the sign-in screen;
        // there must be exactly one.
        for (Intent started; (started = shadowOf(c).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(PreAuthController.class.getName())) {
                signInScreens++;
            }
        }
        assertEquals(1, signInScreens);
    }

    @Test
    public void aReplyOfCode401EndsTheSession() {
        Backend.fresh();
        AfterAuthController c = App.signIn("demo", "demo123");
        MapTrackingFragment map = (MapTrackingFragment) c.current;
        Backend.until(() -> map.gMap != null && cars(map).size() == 3);
        SharedPreferences store = c.getSharedPreferences("GPSOnline", Context.MODE_PRIVATE);
        assertTrue(store.contains(MyDbKeys.token));
        // At sign-in the app subscribed to a messaging topic named after the login, which must be
        // dropped at sign-out.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("demo"));
        synchronized (Backend.server.state) {
            Backend.server.state.account("demo").tokens.clear();
        }
        meanwhile(c::isFinishing);

        PreAuthController signIn = App.next(c, PreAuthController.class);
        assertFalse(store.contains(MyDbKeys.token));
        assertFalse(store.contains(MyDbKeys.userSettings));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("demo"));
        assertNotNull(signIn.findViewById(R.id.AuthEnterBut));
    }

    private static MapTrackingFragment openMap(String login, String password) {
        MapTrackingFragment map = (MapTrackingFragment) App.signIn(login, password).current;
        // Ready once the map exists and at least one tracker marker is drawn.
        Backend.until(() -> map.gMap != null && !cars(map).isEmpty());
        return map;
    }


    /** Waits while the clock runs on as on a device, where the map polls about every 6 s. */
    private static void meanwhile(BooleanSupplier condition) {
        Backend.until(() -> {
            // With a 10 s wall-clock limit and a sleep each round, this covers well over one 6 s
            // poll of looper time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** Puts a tracker of the stand-in at the given place; hold the state's lock. */
    private static State.Tracker place(String sn, double lat, double lon) {
        // Takes no lock itself; callers must already hold the state's lock.
        State.Tracker t = Backend.server.state.tracker(sn);
        t.lat = lat;
        t.lon = lon;
        return t;
    }

    private static void tap(MapTrackingFragment map, int id) {
        map.getView().findViewById(id).performClick();
        Backend.until(() -> true);
    }

    /** The trackers' markers: the only ones with a title ("lon lat"). */
    private static List<Marker> cars(MapTrackingFragment map) {
        List<Marker> cars = new ArrayList<>();
        for (Marker m : map.gMap.getMarkers()) {
            if (m.getTitle() != null) {
                cars.add(m);
            }
        }
        return cars;
    }

    private static Marker car(MapTrackingFragment map, String sn) {
        State.Tracker t;
        synchronized (Backend.server.state) {
            t = Backend.server.state.tracker(sn);
        }
        for (Marker m : cars(map)) {
            // The title joins the doubles' string forms; lon 30.5152 and lat 50.4648 give "30.5152
            // 50.4648".
            if (m.getTitle().equals(t.lon + " " + t.lat)) {
                return m;
            }
        }
        throw new AssertionError("no marker for " + sn);
    }

    private static long volleyWorkers() {
        // Counts live threads that are Volley network dispatchers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static List<Marker> countMarkers(MapTrackingFragment map) {
        List<Marker> counts = new ArrayList<>();
        for (Marker m : map.gMap.getMarkers()) {
            // Only count markers carry a LatLngBounds tag.
            if (m.getTag() instanceof LatLngBounds) {
                counts.add(m);
            }
        }
        return counts;
    }

    private static String address(Marker marker) {
        View window = marker.getInfoWindowView();
        // Null while the marker has no info window view.
        return window == null ? null : ((TextView) window.findViewById(R.id.markerInfoLocation)).getText().toString();
    }

    /** The detail rows of the marker's open info window, laid out as the map would. */
    private static ViewGroup rows(Marker marker) {
        View window = marker.getInfoWindowView();
        if (window == null) {
            return null;
        }
        // Width is fixed at 600 and height left open, so the rows' RecyclerView lays out and adds
        // its children; before layout it has none.
        window.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        window.layout(0, 0, 600, window.getMeasuredHeight());
        return window.findViewById(R.id.markerInfoRecycle);
    }
}
