/*
 * Robolectric tests of the tracker actions bar on the tracking map: sending commands with a
 * password, mileage for a chosen period, a route through Google Maps or Waze, and opening the
 * history screen. Each test signs in as demo through openMap, which waits for all six markers, and
 * most tests reach the bar through longPress beside the Skoda's marker. choose types a password
 * into the dialog tagged "alertField", and pickDateTime goes through the date picker and then the
 * time picker. failed checks the technical-error toast and the hidden busy overlay. Effects on the
 * server are read from Backend.server.state under its lock.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.settingsTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Locale;

import server.State;
import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.MapHistoryFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.MapTrackingFragment;

@RunWith(RobolectricTestRunner.class)
public class MapTrackingSettingTrackerTest {
    /**
     * Serial number of the tracker whose marker, title "Skoda Octavia", commands and coordinates
     * the tests rely on.
     */
    private static final String SKODA = "864000000000002";

    @Test
    public void aLongPressOffersTheTrackersCommandsAndSendsOne() {
        MapTrackingSettingTracker actions = longPress(SKODA);
        assertEquals("Skoda Octavia", text(actions.getView(), R.id.mapTrackingSettingTrackerTitle));
        RecyclerView commands = commands(actions);
        // The Skoda has four commands, each listed as one row.
        assertEquals(4, commands.getChildCount());

        // Row 0 with password cmd123 must reach the server as exactly one "position" command,
        // recorded with the Skoda's serial and the login demo.
        choose(commands, 0, "cmd123");
        assertEquals(actions.getString(R.string.commandIsSended), ShadowToast.getTextOfLatestToast());
        synchronized (Backend.server.state) {
            assertEquals(1, Backend.server.state.commands.size());
            State.SentCommand sent = Backend.server.state.commands.get(0);
            assertEquals(SKODA, sent.sn);
            assertEquals("position", sent.cmd);
            assertEquals("demo", sent.login);
        }
    }

    @Test
    public void aCommandIsNotSentWithoutTheRightPassword() {
        MapTrackingSettingTracker actions = longPress(SKODA);
        RecyclerView commands = commands(actions);
        // An empty password is refused by the app itself with its own toast. A wrong one is
        // refused by the server, whose message appears in the toast as is. Neither attempt records
        // a command.
        choose(commands, 1, "");
        assertEquals(actions.getString(R.string.writePassForSendCommand), ShadowToast.getTextOfLatestToast());
        choose(commands, 1, "wrong1");
        assertEquals("Wrong command password", ShadowToast.getTextOfLatestToast());
        synchronized (Backend.server.state) {
            assertTrue(Backend.server.state.commands.isEmpty());
        }
    }

    @Test
    public void aRequestThatCannotReachTheServerEndsTheBusyOverlayWithAMessage() {
        MapTrackingSettingTracker actions = longPress(SKODA);
        RecyclerView commands = commands(actions);
        // Every later request fails, so all three actions must end with the error toast and no
        // overlay: sending a command, reopening the command list, and confirming a mileage
        // request.
        Backend.unreachable();
        choose(commands, 0, "cmd123");
        failed(actions);

        actions.getView().findViewById(R.id.SettingTrackerSendCommand).performClick();
        failed(actions);

        actions.getView().findViewById(R.id.SettingTrackerGetMileage).performClick();
        Backend.until(() -> !actions.getMiliego.isHidden());
        actions.getMiliego.getView().findViewById(R.id.MapTrackingGetMiliegoConfirm).performClick();
        failed(actions);
    }

    @Test
    public void theSettingsBarOfABlockedTrackerHasNoCommands() {
        MapTrackingFragment map = openMap();
        Marker skoda = marker(map, SKODA);
        // A marker click opens the marker's info window, and the settings button in that window
        // opens the same actions bar that a long press does.
        App.googleMap(map).performMarkerClick(skoda);
        Backend.until(() -> skoda.getInfoWindowView() != null);
        // disableLvl is set to "2" only after the marker is shown, so the commands are fetched
        // while the tracker is in that state. The app answers with noCommandForTrackers and keeps
        // the commands window hidden.
        synchronized (Backend.server.state) {
            Backend.server.state.tracker(SKODA).disableLvl = "2";
        }
        map.getView().findViewById(R.id.TrackingSettingMarker).performClick();
        Backend.until(() -> !map.settingTracker.isHidden());
        map.settingTracker.getView().findViewById(R.id.SettingTrackerSendCommand).performClick();
        String none = map.getString(R.string.noCommandForTrackers);
        Backend.until(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.settingTracker.sendCommands.isHidden());
    }

    @Test
    public void mileageForAChosenPeriod() {
        MapTrackingSettingTracker actions = longPress(SKODA);
        actions.getView().findViewById(R.id.SettingTrackerGetMileage).performClick();
        Backend.until(() -> !actions.getMiliego.isHidden());
        View window = actions.getMiliego.getView();
        assertEquals(actions.getString(R.string.miliego) + " Skoda Octavia", text(window, R.id.MapTrackingGetMiliegoTitle));
        // Only the start is picked, at midnight yesterday, and the end keeps its default. The
        // expected value is the server's own mileage from that start to 23:59 today.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        pickDateTime(window.findViewById(R.id.MapTrackingGetMiliegoFrom), yesterday, 0, 0);

        window.findViewById(R.id.MapTrackingGetMiliegoConfirm).performClick();
        Backend.until(() -> alert(actions.getActivity()) != null && alert(actions.getActivity()).getDialog() != null);
        double km;
        synchronized (Backend.server.state) {
            km = Backend.server.state.mileage(Backend.server.state.tracker(SKODA), yesterday.atStartOfDay(),
                    LocalDate.now().atTime(23, 59));
        }
        assertTrue(km > 0);
        View dialog = alert(actions.getActivity()).getDialog().findViewById(R.id.AlertNotificationBody);
        // The message is carRide followed by the distance to one decimal and the unit км.
        // Locale.ROOT makes the decimal mark a dot, so 12.34 becomes "12.3 км".
        assertEquals(actions.getString(R.string.carRide) + " " + String.format(Locale.ROOT, "%.1f км", km),
                ((TextView) dialog).getText().toString());
    }

    @Test
    public void aPeriodThatEndsBeforeItStartsIsRefused() {
        MapTrackingSettingTracker actions = longPress(SKODA);
        actions.getView().findViewById(R.id.SettingTrackerGetMileage).performClick();
        Backend.until(() -> !actions.getMiliego.isHidden());
        View window = actions.getMiliego.getView();
        // Only the end is moved, to 23:59 yesterday, so the default start lies after it and the
        // app must refuse the period with that exact message.
        pickDateTime(window.findViewById(R.id.MapTrackingGetMiliegoTo), LocalDate.now().minusDays(1), 23, 59);
        window.findViewById(R.id.MapTrackingGetMiliegoConfirm).performClick();
        Backend.until(() -> "The start of the period is after its end".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void navigateOpensGoogleMapsOrWazeAtTheTracker() {
        MapTrackingSettingTracker actions = longPress(SKODA);
        actions.getView().findViewById(R.id.SettingTrackerMakeRoute).performClick();
        Backend.until(() -> actions.dialogRoute.getDialog() != null);
        AfterAuthController c = (AfterAuthController) actions.getActivity();

        // Google Maps is started by package with a geo: URI at 50.501,30.498. Waze is started as a
        // plain VIEW intent on its web link at the same point with z=10.
        actions.dialogRoute.getDialog().findViewById(R.id.AlertChoiceMapGoogle).performClick();
        Intent google = shadowOf(c).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", google.getPackage());
        assertEquals("geo:0,0?q=50.501,30.498", google.getDataString());

        actions.dialogRoute.getDialog().findViewById(R.id.AlertChoiceMapWaze).performClick();
        Intent waze = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, waze.getAction());
        assertEquals("https://waze.com/ul?ll=50.501,30.498&z=10", waze.getDataString());

        // Without Waze on the device, its page in the app store opens.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store.app";
        storeApp.activityInfo.name = "store.app.Details";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        // With checkActivities on, starting an intent that no activity resolves throws. The Waze
        // link then fails, and the app falls back to the store intent registered just above.
        shadowOf(c.getApplication()).checkActivities(true);
        actions.dialogRoute.getDialog().findViewById(R.id.AlertChoiceMapWaze).performClick();
        assertEquals("market://details?id=com.waze", shadowOf(c).getNextStartedActivity().getDataString());
    }

    @Test
    public void historyOpensTheHistoryScreenForThatTracker() {
        MapTrackingSettingTracker actions = longPress(SKODA);
        AfterAuthController c = (AfterAuthController) actions.getActivity();
        actions.getView().findViewById(R.id.SettingTrackerHistoryMoving).performClick();
        Backend.until(() -> c.current.getView() != null);
        assertTrue(c.current instanceof MapHistoryFragment);
        assertEquals(SKODA, ((MapHistoryFragment) c.current).sn);
        // The history menu item's text turns white, showing that history is the current screen.
        assertEquals(Color.WHITE,
                ((TextView) c.menu.getView().findViewById(R.id.MenuHistoryText)).getCurrentTextColor());
    }

    private static MapTrackingFragment openMap() {
        Backend.fresh();
        AfterAuthController c = App.signIn("demo", "demo123");
        MapTrackingFragment map = (MapTrackingFragment) c.current;
        // The demo account shows six markers. Waiting for all of them lets marker() find any
        // tracker.
        Backend.until(() -> map.getView() != null && markers(map) == 6);
        return map;
    }

    /** Opens the map and long-presses it beside the tracker, which opens the tracker's actions. */
    private static MapTrackingSettingTracker longPress(String sn) {
        MapTrackingFragment map = openMap();
        LatLng at = marker(map, sn).getPosition();
        // The press lands 0.001° north and 0.001° west of the marker rather than on it, so the
        // map's long-click handling, not a marker click, has to find the tracker.
        App.googleMap(map).performMapLongClick(new LatLng(at.latitude + 0.001, at.longitude - 0.001));
        Backend.until(() -> !map.settingTracker.isHidden());
        return map.settingTracker;
    }

    private static RecyclerView commands(MapTrackingSettingTracker actions) {
        actions.getView().findViewById(R.id.SettingTrackerSendCommand).performClick();
        Backend.until(() -> !actions.sendCommands.isHidden());
        RecyclerView list = actions.sendCommands.getView().findViewById(R.id.MapTrackingCommandsRecycleView);
        // The rows are read by index, so the helper waits until at least one has been laid out.
        Backend.until(() -> list.getChildCount() > 0);
        return list;
    }

    /** Taps a command, types the password into the window that asks for it and confirms. */
    private static void choose(RecyclerView commands, int row, String password) {
        // The toast is cleared first, so the wait at the end sees only the toast this choice
        // produced.
        ShadowToast.reset();
        commands.getChildAt(row).findViewById(R.id.NotificationCarListLineBack).performClick();
        AfterAuthController c = AfterAuthController.controller;
        // The password dialog is the fragment tagged "alertField". Both the fragment and its
        // Dialog must exist before its fields are looked up.
        Backend.until(() -> c.getSupportFragmentManager().findFragmentByTag("alertField") != null
                && ((DialogFragment) c.getSupportFragmentManager().findFragmentByTag("alertField")).getDialog() != null);
        View dialog = ((DialogFragment) c.getSupportFragmentManager().findFragmentByTag("alertField")).getDialog()
                .findViewById(android.R.id.content);
        ((EditText) dialog.findViewById(R.id.AlertFieldTextField)).setText(password);
        dialog.findViewById(R.id.AlertFieldConfirm).performClick();
        Backend.until(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** The technical-error message was shown and the busy overlay is gone. */
    private static void failed(MapTrackingSettingTracker actions) {
        String error = actions.getString(R.string.texnicalError);
        Backend.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast lets a later call to failed wait for a fresh message instead of
        // matching this one again.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, actions.getActivity().findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
    }

    private static void pickDateTime(View field, LocalDate date, int hour, int minute) {
        field.performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, hence the minus one: a March date is set as month 2.
        datePicker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Confirming the date opens the time picker, which must be the latest dialog before the
        // cast.
        Backend.until(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        Backend.until(() -> true);
    }

    /**
     * Returns the dialog fragment tagged "alert", or null while none is added. The mileage result
     * is read from its dialog.
     */
    private static DialogFragment alert(androidx.fragment.app.FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
    }

    private static int markers(MapTrackingFragment map) {
        return App.googleMap(map).getMarkers().size();
    }

    private static Marker marker(MapTrackingFragment map, String sn) {
        State.Tracker t;
        synchronized (Backend.server.state) {
            t = Backend.server.state.tracker(sn);
        }
        for (Marker m : App.googleMap(map).getMarkers()) {
            // Markers are titled "lon lat" from the server's tracker record, so the title is what
            // identifies a tracker here, not the position.
            if ((t.lon + " " + t.lat).equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker for " + sn);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
