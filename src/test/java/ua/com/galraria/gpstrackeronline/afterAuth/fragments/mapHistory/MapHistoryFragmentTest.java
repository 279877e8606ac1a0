/*
 * Robolectric tests of a tracker's day-track screen. The test backend's seeded points, read under
 * its state's lock, serve as the expected data: the ends of the drawn polylines, the time label,
 * the seek bar's maximum and the car marker's place and speed label. Each test signs in as the
 * demo account and opens the history from the menu or from a tracker's window on the map. It then
 * drives the screen with the day buttons, the date picker, the car list or a drag on the seek bar.
 * The reply helper waits for each new fetch by watching for the map's markers to change or a toast
 * to appear. Some tests alter the backend mid-test (stopped, tokens cleared, tracker owner
 * changed) and check the message or sign-out that follows. Fields c and h carry the screen and the
 * fragment between helpers.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;


import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.mapPoint.GpsMapPoint;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

/**
 * J10: a tracker's track for a day, reached from the menu or from the map, and the seek bar that
 * steps through its points.
 */
@RunWith(RobolectricTestRunner.class)
public class MapHistoryFragmentTest {
    /**
     * The first tracker of the demo account, which the menu route selects (list row 0).
     */
    private static final String VAN = "864000000000001";
    /**
     * The second tracker, at list row 1, whose seeded points differ by day from the van's.
     */
    private static final String CAR = "864000000000002";
    /**
     * Read once when the class loads. Expected points are looked up in the backend for this same
     * date.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Compared by equality with the toast the screen shows for an empty day, so it must match the
     * app's text exactly.
     */
    private static final String NO_DATA = "Нет данных за эту дату";

    /**
     * Set by signIn. JUnit makes a fresh instance for each test, so nothing carries over between
     * tests.
     */
    private AfterAuthController c;
    /**
     * Reassigned each time awaitHistory sees a history fragment attached.
     */
    private MapHistoryFragment h;

    @Test
    public void theDaysTrackIsDrawnAndTheSeekBarStepsThroughItsPointsBesideTheThumb() throws Exception {
        openFromMenu();
        List<Map<String, Object>> points = track(VAN, TODAY);

        assertEquals("Ford Transit " + TODAY, text(R.id.HistoryTextDateCar));
        List<Polyline> lines = h.gMap.getPolylines();
        List<LatLng> last = lines.get(lines.size() - 1).getPoints();
        // The track may be split over several polylines, so only its two ends are compared: the
        // first point of the first line and the last point of the last.
        assertEquals(place(points.get(0)), lines.get(0).getPoints().get(0));
        assertEquals(place(points.get(points.size() - 1)), last.get(last.size() - 1));
        assertEquals(time(points.get(0)), text(R.id.HistoryTextTime));
        // The maximum equals the point count, not the count minus one. The check below therefore
        // keeps the step strictly under the count so that it indexes a real point.
        assertEquals(points.size(), seekBar().getMax());

        drag(0.5f);

        int step = seekBar().getProgress();
        // A drag halfway must land strictly inside the range. This needs a track of at least two
        // points.
        assertTrue(step > 0 && step < points.size());
        Map<String, Object> point = points.get(step);
        assertEquals(time(point), text(R.id.HistoryTextTime));
        assertEquals(place(point), carMarker().car.getPosition());
        // The label's first line is the point's speed followed by the unit text.
        assertEquals(point.get("speed") + " км/ч", carMarker().label.get(0));
        // The time label stands beside the thumb, which is halfway down the bar.
        View label = c.findViewById(R.id.HistoryTextLinear);
        // The bar runs top to bottom, so the thumb's left bound in the bar's own coordinates is
        // its distance down the bar. The time label's top margin must equal it.
        assertEquals(seekBar().getThumb().getBounds().left, ((ViewGroup.MarginLayoutParams) label.getLayoutParams()).topMargin);
        // More than a third of the height rules out a thumb still sitting at the top.
        assertTrue(seekBar().getThumb().getBounds().left > seekBar().getHeight() / 3);
    }

    @Test
    public void aDayWithoutPointsShowsNoDataAndClearsTheMap() {
        openFromMenu();
        // Opens the date dialog, which creates h.datePicker and h.pickerDialog.
        c.findViewById(R.id.HistoryDateBut).performClick();

        LocalDate day = TODAY.minusDays(3);

        // updateDate takes a zero-based month, hence the minus one; for example, March (3) is
        // passed as 2.
        reply(() -> h.datePicker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()));

        // Confirms that the backend really has no points three days back, so the empty-day branch
        // is the one exercised.
        assertTrue(track(VAN, day).isEmpty());
        assertFalse(h.pickerDialog.isShowing());
        assertEquals(NO_DATA, ShadowToast.getTextOfLatestToast());
        assertEquals("Ford Transit " + day, text(R.id.HistoryTextDateCar));
        assertEquals("Нет данных", text(R.id.HistoryTextTime));
        // Both collections must be empty: today's line and markers are removed, not left beside
        // the message.
        assertTrue(h.gMap.getPolylines().isEmpty());
        assertTrue(h.gMap.getMarkers().isEmpty());
    }

    @Test
    public void previousAndNextDayButtonsFetchThoseDays() {
        openFromMenu();

        reply(() -> c.findViewById(R.id.HistoryBackDayBut).performClick());

        assertEquals("Ford Transit " + TODAY.minusDays(1), text(R.id.HistoryTextDateCar));
        assertEquals(time(track(VAN, TODAY.minusDays(1)).get(0)), text(R.id.HistoryTextTime));
        // The bar's maximum follows the new day's point count.
        assertEquals(track(VAN, TODAY.minusDays(1)).size(), seekBar().getMax());

        reply(() -> c.findViewById(R.id.HistoryNextDayBut).performClick());

        assertEquals("Ford Transit " + TODAY, text(R.id.HistoryTextDateCar));
        assertEquals(time(track(VAN, TODAY).get(0)), text(R.id.HistoryTextTime));
    }

    @Test
    public void anotherDayStartsWithTheThumbAtTheFirstPoint() {
        openFromMenu();
        // The thumb is moved off 0 first, so that a reset to the first point can be seen.
        drag(0.5f);
        assertTrue(seekBar().getProgress() > 0);

        reply(() -> c.findViewById(R.id.HistoryBackDayBut).performClick());

        assertEquals(0, seekBar().getProgress());
        assertEquals(time(track(VAN, TODAY.minusDays(1)).get(0)), text(R.id.HistoryTextTime));
    }

    @Test
    public void aDayThatCannotBeFetchedEndsTheBusyOverlayWithAMessage() {
        openFromMenu();
        // Stops the backend, so the next fetch fails at the network level. The next test's fresh()
        // restarts it.
        Backend.unreachable();
        // Clears any earlier toast so that only the error message can end the wait.
        ShadowToast.reset();
        c.findViewById(R.id.HistoryNextDayBut).performClick();
        String error = c.getString(R.string.texnicalError);
        Backend.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Gives timed work after the message 400 ms of looper time before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, c.findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
    }

    @Test
    public void offlineRetriesEndWhenTheHistoryIsLeft() {
        signIn();
        // Connectivity is switched off before the history opens, so its first fetch meets the
        // offline case.
        App.network(c, false);
        c.findViewById(R.id.TrackingMenuBut).performClick();
        Backend.until(() -> !c.menu.isHidden());
        c.findViewById(R.id.MenuHistoryBut).performClick();
        String offline = c.getString(R.string.notAccessToInternet);
        Backend.until(() -> c.current instanceof MapHistoryFragment && offline.equals(ShadowToast.getTextOfLatestToast()));
        // Kept so the test can later check that this fragment is gone.
        MapHistoryFragment left = (MapHistoryFragment) c.current;
        c.findViewById(R.id.HistoryMenuBut).performClick();
        Backend.until(() -> !c.menu.isHidden());
        c.findViewById(R.id.MenuTrackingBut).performClick();
        // Waits until the map's menu button exists again and the old history fragment is detached.
        Backend.until(() -> c.findViewById(R.id.TrackingMenuBut) != null && !left.isAdded());

        // Runs 3 s of looper time after the history was left. Any retry still scheduled by it runs
        // here and must not throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void theCarListSwitchesTheTrackerForTheSameDay() throws Exception {
        openFromMenu();
        // Moving back a day first shows that the switch of tracker keeps the chosen day.
        reply(() -> c.findViewById(R.id.HistoryBackDayBut).performClick());
        c.findViewById(R.id.HistoryCarBut).performClick();
        Backend.until(() -> !h.carList.isHidden());

        reply(() -> App.row(c, R.id.MapHistoryCarListRecycleView, "Skoda Octavia").performClick());

        // The list closes once a row is chosen.
        Backend.until(() -> h.carList.isHidden());
        List<Map<String, Object>> points = track(CAR, TODAY.minusDays(1));
        assertEquals("Skoda Octavia " + TODAY.minusDays(1), text(R.id.HistoryTextDateCar));
        // After the switch the car marker stands on the new tracker's first point.
        assertEquals(place(points.get(0)), carMarker().car.getPosition());
        assertEquals(points.size(), seekBar().getMax());
    }

    @Test
    public void fromTheMapTheChosenTrackersHistoryOpens() {
        signIn();
        openFromMap("Skoda Octavia");

        assertEquals(CAR, h.sn);
        assertEquals("Skoda Octavia " + TODAY, text(R.id.HistoryTextDateCar));
        // Boxed because selectedRow is an Integer, so the object form of assertEquals compares the
        // values.
        assertEquals(Integer.valueOf(1), h.carList.listAdapter.selectedRow);
        // The backend has no points today for this tracker, which is why the no-data message is
        // expected.
        assertTrue(track(CAR, TODAY).isEmpty());
        assertEquals(NO_DATA, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fromTheMenuTheFirstTrackerIsChosenWithItsOwnType() {
        signIn();
        // The courier is a personal tracker: its park runs would be drawn whole and blue.
        openFromMap("Courier Ivan");
        // Leaves the history for the map, so the next opening from the menu must choose the first
        // tracker and not the one last viewed.
        c.findViewById(R.id.HistoryMenuBut).performClick();
        Backend.until(() -> !c.menu.isHidden());
        c.findViewById(R.id.MenuTrackingBut).performClick();
        Backend.until(() -> c.findViewById(R.id.TrackingMenuBut) != null);

        openFromMenuAgain();

        assertEquals(VAN, h.sn);
        assertEquals(Integer.valueOf(0), h.carList.listAdapter.selectedRow);
        // None of the van's lines may have the personal tracker's blue, showing that the earlier
        // tracker's type was not carried over.
        for (Polyline line : h.gMap.getPolylines()) {
            assertNotEquals(Color.parseColor("#0000ff"), line.getColor());
        }
    }

    @Test
    public void anEndedSessionLogsOutToSignIn() {
        openFromMenu();
        // The state is locked because the backend's threads read it while serving requests.
        synchronized (Backend.server.state) {
            // Clearing the tokens of the account with id 1 makes the app's stored token unknown to
            // the backend.
            Backend.server.state.accountById(1).tokens.clear();
        }

        c.findViewById(R.id.HistoryNextDayBut).performClick();
        // Waits until some activity start is pending on the screen.
        Backend.until(() -> shadowOf(c).peekNextStartedActivity() != null);

        PreAuthController signIn = App.next(c, PreAuthController.class);
        // The empty default means that a missing key and an empty token both pass.
        assertTrue(signIn.getSharedPreferences("GPSOnline", 0).getString("token", "").isEmpty());
    }

    @Test
    public void aRefusalShowsTheServersMessage() {
        openFromMenu();
        synchronized (Backend.server.state) {
            // Giving the tracker another owner id makes the backend refuse it to the signed-in
            // account.
            Backend.server.state.tracker(VAN).ownerId = 2;
        }

        reply(() -> c.findViewById(R.id.HistoryNextDayBut).performClick());

        // The backend's own refusal text is shown as it stands.
        assertEquals("Unknown tracker", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    private void signIn() {
        // Restarts the backend if an earlier test stopped it and restores its seeded state.
        Backend.fresh();
        c = App.signIn("demo", "demo123");
        App.trackersShown(c);
        // The main screen's own request for the notification permission is not the one looked for.
        shadowOf(c).clearNextStartedActivities();
    }

    private void openFromMenu() {
        signIn();
        openFromMenuAgain();
    }

    private void openFromMenuAgain() {
        c.findViewById(R.id.TrackingMenuBut).performClick();
        Backend.until(() -> !c.menu.isHidden());
        // Clears toasts so that awaitHistory only accepts a no-data message from this opening.
        ShadowToast.reset();
        c.findViewById(R.id.MenuHistoryBut).performClick();
        awaitHistory();
    }

    /** The map's car list, a long press on the tracker's row, then the history row of its window. */
    private void openFromMap(String name) {
        c.findViewById(R.id.TrackingCarBut).performClick();
        Backend.until(() -> true);
        // A long press on the tracker's row opens its settings window, which holds the history
        // entry.
        App.row(c, R.id.mapTrackingCarListRecycle, name).performLongClick();
        Backend.until(() -> true);
        ShadowToast.reset();
        c.findViewById(R.id.SettingTrackerHistoryMoving).performClick();
        awaitHistory();
    }

    private void awaitHistory() {
        Backend.until(() -> c.current instanceof MapHistoryFragment && c.current.getView() != null);
        h = (MapHistoryFragment) c.current;
        // Ready once the map exists and either a marker is drawn or the no-data message appeared,
        // so it covers both full and empty days.
        Backend.until(() -> h.gMap != null && (!h.gMap.getMarkers().isEmpty() || NO_DATA.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Runs the action and waits for the reply: the history marker replaced or a message shown. */
    private void reply(Runnable action) {
        // A snapshot of the marker list. equals compares element by element, so any replaced,
        // added or removed marker ends the wait.
        List<Marker> before = h.gMap.getMarkers();
        ShadowToast.reset();
        action.run();
        Backend.until(() -> !h.gMap.getMarkers().equals(before) || ShadowToast.getTextOfLatestToast() != null);
    }

    private List<Map<String, Object>> track(String sn, LocalDate day) {
        synchronized (Backend.server.state) {
            // Copied inside the lock, so the caller can read the list after releasing it.
            return new ArrayList<>(Backend.server.state.trackPoints(Backend.server.state.tracker(sn), day));
        }
    }

    private static LatLng place(Map<String, Object> point) {
        return new LatLng((Double) point.get("lat"), (Double) point.get("lon"));
    }

    private static String time(Map<String, Object> point) {
        // Takes the part after the first space; for "<day> 08:15:00" this gives "08:15:00".
        return ((String) point.get("date")).split(" ")[1];
    }

    private String text(int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return c.findViewById(R.id.HistorySeekBar);
    }

    /** The history's car marker, whose label shows the point's speed. */
    private GpsMapPoint carMarker() throws Exception {
        // The field is private and read by reflection, so renaming it in the fragment breaks this
        // helper.
        Field field = MapHistoryFragment.class.getDeclaredField("marker");
        field.setAccessible(true);
        return (GpsMapPoint) field.get(h);
    }

    /** A finger put on the bar at the given share of its length from the top, and lifted. */
    private void drag(float share) {
        SeekBar bar = seekBar();
        // The bar is rotated, so its left and right paddings lie along its length. For example,
        // height 1000 with paddings 20 and 20 and share 0.5 gives y = 20 + 0.5 × 960 = 500.
        float y = bar.getPaddingLeft() + share * (bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // Down at the top and the centre line, a move to y 50 ms later, then a lift at y. The bar
        // sees a full drag, not a single tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        // Runs the work the touch events posted, such as the label move.
        Backend.until(() -> true);
    }
}
