/*
 * Exercises the tracker editor and its side windows, opened from the trackers list. Tests reuse
 * TrackersFragmentTest's helpers to sign in and open the list, then tap a row or the add button to
 * show the editor. They fill fields through param and pick and finally check the toast, the list
 * row and the tracker in Backend.server.state. Every tap goes through click, which settles the
 * main looper, so each window's show or hide has run before the next assertion. Results that
 * arrive asynchronously are awaited with until, on what the list or the server shows.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.TrackersFragmentTest.open;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.TrackersFragmentTest.row;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.TrackersFragmentTest.settle;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.TrackersFragmentTest.text;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.TrackersFragmentTest.until;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.State;
import server.TrackerBackend;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.TrackersFragment;
import wpmask.WPmask;

/**
 * J16: the tracker editor opened from the trackers list, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentFullTrackerTest {

    @Before
    public void setUp() {
        // Backend.fresh() runs before every test, so each one starts from the three demo trackers
        // the assertions count on.
        Backend.fresh();
    }

    /**
     * Tapping a row shows fullTrackerView; the block test keeps one editor reference across
     * reopenings and reads the second opening's buttons through it.
     */
    private static FragmentFullTracker openTracker(TrackersFragment screen, int position) {
        row(screen, position).performClick();
        settle();
        assertFalse(screen.fullTrackerView.isHidden());
        return screen.fullTrackerView;
    }

    /**
     * Every tap is followed by a settle, so the windows it opens or closes are in place before the
     * caller's next check.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /** Taps a field of the editor, types the value into the window that opens and confirms it. */
    private static void param(FragmentFullTracker editor, int field, String value) {
        // Each editable field opens fragmentEditParam; the value is typed there and confirming
        // must hide the window again, or the assertion stops the test.
        click(editor.rootView, field);
        assertFalse(editor.fragmentEditParam.isHidden());
        ((EditText) editor.fragmentEditParam.rootView.findViewById(R.id.TrackersEditParamText)).setText(value);
        click(editor.fragmentEditParam.rootView, R.id.TrackersEditParamConfirmButton);
        assertTrue(editor.fragmentEditParam.isHidden());
    }

    /** Taps the row at the position of a picker's list. */
    private static void pick(RecyclerView list, int position, int cell) {
        // Scrolling first gets the row at position laid out, since its view holder is null while
        // off screen; cell names the view inside the row that takes the tap.
        list.scrollToPosition(position);
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(cell).performClick();
        settle();
    }

    /**
     * Reads under the server state's lock and returns null when no tracker has that serial number,
     * which the delete and validation tests check for.
     */
    private static State.Tracker tracker(String sn) {
        synchronized (Backend.server.state) {
            return Backend.server.state.tracker(sn);
        }
    }

    private static String toast(TrackersFragment screen, int id) {
        // Gives the text for a string resource, to compare with ShadowToast's latest toast.
        return screen.getString(id);
    }

    @Test
    public void theIconTableShowsTheStandInsImages() {
        TrackersFragment screen = open("demo", "demo123");
        FragmentFullTracker editor = openTracker(screen, 0);
        click(editor.rootView, R.id.TrackerFullIcon);
        RecyclerView icons = editor.fragmentIconList.recyclerView;
        // Waits until the icon picker has at least one row laid out before scrolling in it.
        Backend.until(() -> icons.getChildCount() > 0);
        for (String name : List.of("car1", "car_red")) {
            // A name's position in the picker is its index in State.ICONS, so both the scroll and
            // the lookup use that index.
            icons.scrollToPosition(State.ICONS.indexOf(name));
            settle();
            ImageView image = icons.findViewHolderForAdapterPosition(State.ICONS.indexOf(name)).itemView
                    .findViewById(R.id.TrackersIconLineImage);
            // Icons arrive asynchronously, so the test polls until the image shows a bitmap.
            until(() -> colour(image) != 0);
            // car_red is compared with a fixed colour, every other name with
            // TrackerBackend.iconColour of that name.
            assertEquals(name.equals("car_red") ? 0xFFD32F2F : TrackerBackend.iconColour(name), colour(image));
        }
    }

    /** The colour at the centre of the image that an icon view shows, or 0 while it shows none. */
    private static int colour(ImageView view) {
        // Anything but a BitmapDrawable, including no drawable at all, yields 0 and keeps until
        // polling; a fully transparent centre pixel would also read as 0.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Integer halves pick the centre, e.g. pixel (32, 32) of a 64 by 64 bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void editingATrackerSavesItsChangesToTheListAndTheStandIn() {
        TrackersFragment screen = open("demo", "demo123");
        FragmentFullTracker editor = openTracker(screen, 0);
        View root = editor.rootView;
        // Opening row 0 fills the editor with that tracker's stored values: the editing title, its
        // name and phone, time zone +2 and the normal icon size.
        assertEquals("Редактирование", text(root, R.id.TrackerFullTitle));
        assertEquals("Ford Transit", text(root, R.id.TrackerFullName));
        assertEquals("+380631110001", text(root, R.id.TrackerFullMobile1));
        assertEquals("+2", text(root, R.id.TrackerFullTimezone));
        assertEquals("Обычный", text(root, R.id.TrackerFullIconSize));

        param(editor, R.id.TrackerFullName, "Ford Transit Custom");
        // The speed limit typed here ends up in the tracker's overspeed field on the server.
        param(editor, R.id.TrackerFullSpeed, "110");

        click(root, R.id.TrackerFullMobile1);
        assertFalse(editor.fragmentEditPhone.isHidden());
        WPmask mask = editor.fragmentEditPhone.rootView.findViewById(R.id.TrackersEditWPMask);
        // Tapping Flag opens the WPmask country menu and the entry tagged "48" picks that code.
        // With the number typed after it the screen shows +48501234567, while the server stores it
        // without the plus.
        mask.Flag.performClick();
        mask.MenuCountry_box.findViewWithTag("48").performClick();
        mask.PhoneNumberView.setText("501234567");
        click(editor.fragmentEditPhone.rootView, R.id.TrackersEditPhoneConfirmButton);
        assertEquals("+48501234567", text(root, R.id.TrackerFullMobile1));

        click(root, R.id.TrackerFullIcon);
        // truck1 is picked and confirmed; the wait ends when the editor's icon shows truck1's
        // colour.
        pick(editor.fragmentIconList.recyclerView, State.ICONS.indexOf("truck1"), R.id.TrackersIconLineBack);
        click(editor.fragmentIconList.rootView, R.id.TrackersIconConfirmButton);
        until(() -> colour((ImageView) root.findViewById(R.id.TrackerFullIcon)) == TrackerBackend.iconColour("truck1"));

        click(root, R.id.TrackerFullIconSize);
        // Position 2 of the size picker is the big size, stored as "big".
        pick(editor.fragmentIconSizeList.recyclerView, 2, R.id.NotificationCarListLineBack);
        assertEquals("Большой", text(root, R.id.TrackerFullIconSize));

        click(root, R.id.TrackerFullModel);
        // Position 3 of the models picker shows RV101 and is stored as model id "4"; choosing it
        // makes the engine id line visible.
        pick(editor.fragmentModelsList.recyclerView, 3, R.id.NotificationCarListLineBack);
        assertEquals("RV101", text(root, R.id.TrackerFullModel));
        assertEquals(View.VISIBLE, root.findViewById(R.id.TrackerFullIdEngineLine).getVisibility());

        click(root, R.id.TrackerFullTimezone);
        // Position 8 of the time zone picker is -5.
        pick(editor.fragmentTimeZonesList.recyclerView, 8, R.id.NotificationCarListLineBack);
        assertEquals("-5", text(root, R.id.TrackerFullTimezone));

        // Engine control was on; switched off, it shows the timeout line.
        assertEquals(View.GONE, root.findViewById(R.id.TrackerFullTimeoutEngineLine).getVisibility());
        // The engine control switch turns off here, which reaches the server as accControl "0".
        click(root, R.id.TrackerFullControlEngine);
        assertEquals(View.VISIBLE, root.findViewById(R.id.TrackerFullTimeoutEngineLine).getVisibility());

        click(root, R.id.TrackerFullEditBut);
        // Saving sends every change in one go; the wait ends when the list row shows the new name,
        // that is, once the save reply and the reloaded list have both arrived.
        until(() -> text(row(screen, 0), R.id.TrackerLineName).equals("Ford Transit Custom"));

        assertEquals(toast(screen, R.string.trackerEdited), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isHidden());
        assertEquals("RV101", text(row(screen, 0), R.id.TrackerLineModel));
        // The server record holds each edited value, the phone stored without its plus.
        State.Tracker van = tracker("864000000000001");
        assertEquals("110", van.overspeed);
        assertEquals("48501234567", van.phone);
        assertEquals("truck1", van.imgName);
        assertEquals("big", van.imgSize);
        assertEquals("4", van.modelId);
        assertEquals("-5", van.timezone);
        assertEquals("0", van.accControl);
    }

    @Test
    public void addingATrackerRegistersItWithTheEditorsDefaults() {
        TrackersFragment screen = open("demo", "demo123");
        // The add button opens the same editor in add mode, with the create button shown and the
        // edit button hidden.
        click(screen.rootView, R.id.TrackersAddButton);
        FragmentFullTracker editor = screen.fullTrackerView;
        assertFalse(editor.isHidden());
        assertEquals("Добавление", text(editor.rootView, R.id.TrackerFullTitle));
        assertEquals(View.VISIBLE, editor.rootView.findViewById(R.id.TrackerFullCreateBut).getVisibility());
        assertEquals(View.GONE, editor.rootView.findViewById(R.id.TrackerFullEditBut).getVisibility());

        // Only the IMEI and the name are typed; every other field keeps the editor's default.
        param(editor, R.id.TrackerFullImei, "864000000000077");
        param(editor, R.id.TrackerFullName, "New van");
        // The switches start as village tracking off, route off and shown on the map; all three flip.
        click(editor.rootView, R.id.TrackerFullVillage);
        click(editor.rootView, R.id.TrackerFullShowRouteOnMap);
        click(editor.rootView, R.id.TrackerFullShowOnMap);
        click(editor.rootView, R.id.TrackerFullCreateBut);
        // Waits for both the server record and a fourth row in the list.
        until(() -> tracker("864000000000077") != null && screen.listAdapter.getItemCount() == 4);

        assertEquals(toast(screen, R.string.trackerAdded), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isHidden());
        State.Tracker added = tracker("864000000000077");
        // Owner 1 is the signed-in demo user; the model, icon, size, time zone and engine control
        // come from the editor's defaults, and the three flipped switches arrive as agro "1", an
        // empty defaultView and defaultViewRoute "1".
        assertEquals(1, added.ownerId);
        assertEquals("New van", added.name);
        assertEquals("1", added.modelId);
        assertEquals("car1", added.imgName);
        assertEquals("small", added.imgSize);
        assertEquals("3", added.timezone);
        assertEquals("1", added.accControl);
        assertEquals("1", added.agro);
        assertEquals("", added.defaultView);
        assertEquals("1", added.defaultViewRoute);
    }

    @Test
    public void deletingATrackerRemovesItAfterTheQuestion() {
        TrackersFragment screen = open("demo", "demo123");
        FragmentFullTracker editor = openTracker(screen, 1);

        // Delete first asks through delDialog; only its positive button sends the request.
        click(editor.rootView, R.id.TrackerFullDelBut);
        assertTrue(editor.delDialog.isShowing());
        editor.delDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Row 1 is 864000000000002; after the delete the server lacks it and the list drops from 3
        // to 2 rows.
        until(() -> tracker("864000000000002") == null && screen.listAdapter.getItemCount() == 2);

        assertEquals(toast(screen, R.string.trackerDeleted), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isHidden());
    }

    @Test
    public void aTrackerIsBlockedAndUnblockedThroughItsSettingsWindow() {
        TrackersFragment screen = open("demo", "demo123");
        FragmentFullTracker editor = openTracker(screen, 0);
        FragmentTrackerSettings settings = editor.fragmentTrackerSettings;
        // Row 0 starts unblocked, so the editor hides its unblock button and the settings window
        // hides its own unblock button.
        assertEquals(View.GONE, editor.rootView.findViewById(R.id.TrackerFullUnblockBut).getVisibility());

        click(editor.rootView, R.id.TrackerFullBlockBut);
        assertFalse(settings.isHidden());
        assertEquals(View.GONE, settings.rootView.findViewById(R.id.TrackersSettingUnblockBut).getVisibility());
        // Blocking sets the level to "2", changes the row's status and hides both the settings
        // window and the editor.
        click(settings.rootView, R.id.TrackersSettingBlockBut);
        until(() -> text(row(screen, 0), R.id.TrackerLineStatus).equals("Заблокирован пользователем"));
        assertEquals("2", tracker("864000000000001").disableLvl);
        assertTrue(settings.isHidden());
        assertTrue(editor.isHidden());

        openTracker(screen, 0);
        // Reopened, the blocked tracker swaps the editor's buttons: block hidden, unblock offered;
        // the settings window then hides its block button.
        assertEquals(View.GONE, editor.rootView.findViewById(R.id.TrackerFullBlockBut).getVisibility());
        click(editor.rootView, R.id.TrackerFullUnblockBut);
        assertEquals(View.GONE, settings.rootView.findViewById(R.id.TrackersSettingBlockBut).getVisibility());
        click(settings.rootView, R.id.TrackersSettingUnblockBut);
        until(() -> text(row(screen, 0), R.id.TrackerLineStatus).equals("Движется"));
        // Unblocking returns the level to "0" and the row's status to moving.
        assertEquals("0", tracker("864000000000001").disableLvl);
    }

    @Test
    public void aHelpRequestForSettingUpATrackerNeedsAWholeNumber() {
        TrackersFragment screen = open("demo", "demo123");
        // Row 2 has no data, so its help button is shown and opens fragmentHelpSetUpTracker.
        click(row(screen, 2), R.id.TrackerLineHelpBut);
        FragmentHelpSetUpTracker help = screen.fragmentHelpSetUpTracker;
        assertFalse(help.isHidden());
        WPmask mask = help.rootView.findViewById(R.id.TrackersNeedHelpWPMask);

        // Five digits are refused before any request: the toast asks for a correct number and the
        // window stays open.
        mask.PhoneNumberView.setText("50123");
        click(help.rootView, R.id.TrackersNeedHelpConfirmButton);
        assertEquals(toast(screen, R.string.writeCorrectNumber), ShadowToast.getTextOfLatestToast());
        assertFalse(help.isHidden());

        // Nine digits are sent. The request, filed under the signed-in login, carries the number
        // with 380 in front and the IMEI of row 2.
        mask.PhoneNumberView.setText("501234567");
        click(help.rootView, R.id.TrackersNeedHelpConfirmButton);
        until(() -> help.isHidden());
        synchronized (Backend.server.state) {
            assertEquals(1, Backend.server.state.helpRequests.size());
            State.HelpRequest sent = Backend.server.state.helpRequests.get(0);
            assertEquals("demo", sent.login);
            assertEquals("Настройка трекера:\nТелефон: 380501234567\nIMEI: 864000000000003", sent.text);
        }
    }

    @Test
    public void whatTheUserMayNotEditSaysSo() {
        TrackersFragment screen = open("demo", "demo123");
        // The courier's tracker has the service's SIM card: phones and time zone are locked.
        FragmentFullTracker editor = openTracker(screen, 2);
        // This refusal is the toast each locked field must show.
        String refused = toast(screen, R.string.noAccesToEdiiting);

        for (int field : new int[] {R.id.TrackerFullMobile1, R.id.TrackerFullMobile2, R.id.TrackerFullTimezone,
                R.id.TrackerFullImei}) {
            // The toast is reset every round, so each field must produce its own refusal.
            ShadowToast.reset();
            click(editor.rootView, field);
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
        }
        // None of the edit windows opened, and the delete button is hidden for this tracker as
        // well.
        assertTrue(editor.fragmentEditPhone.isHidden());
        assertTrue(editor.fragmentTimeZonesList.isHidden());
        assertTrue(editor.fragmentEditParam.isHidden());
        assertEquals(View.GONE, editor.rootView.findViewById(R.id.TrackerFullDelBut).getVisibility());
    }

    @Test
    public void aTrackerIsNotDeletedWhileTheBalanceIsNegative() {
        // The debtor account's tracker is refused at deletion even after the question is
        // confirmed; the server still holds 864000000000004.
        TrackersFragment screen = open("debtor", "debt123");
        FragmentFullTracker editor = openTracker(screen, 0);

        click(editor.rootView, R.id.TrackerFullDelBut);
        editor.delDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(toast(screen, R.string.addBalanceToDelete), ShadowToast.getTextOfLatestToast());
        assertNotNull(tracker("864000000000004"));
    }

    @Test
    public void theImeiAndTheNameAreCheckedBeforeSending() {
        TrackersFragment screen = open("demo", "demo123");
        click(screen.rootView, R.id.TrackersAddButton);
        FragmentFullTracker editor = screen.fullTrackerView;

        // A four-digit IMEI fails the check with inccorectImei before anything is sent.
        param(editor, R.id.TrackerFullImei, "8640");
        param(editor, R.id.TrackerFullName, "New van");
        click(editor.rootView, R.id.TrackerFullCreateBut);
        assertEquals(toast(screen, R.string.inccorectImei), ShadowToast.getTextOfLatestToast());

        param(editor, R.id.TrackerFullImei, "864000000000077");
        // A valid IMEI with an empty name fails with fillTheme instead.
        param(editor, R.id.TrackerFullName, "");
        click(editor.rootView, R.id.TrackerFullCreateBut);
        assertEquals(toast(screen, R.string.fillTheme), ShadowToast.getTextOfLatestToast());

        // Edit mode checks the name the same way; the toast is reset so the assertion sees only
        // this tap's toast.
        openTracker(screen, 0);
        param(editor, R.id.TrackerFullName, "");
        ShadowToast.reset();
        click(editor.rootView, R.id.TrackerFullEditBut);
        assertEquals(toast(screen, R.string.fillTheme), ShadowToast.getTextOfLatestToast());

        // Settling lets any request that had gone out land, yet the server must still lack
        // 864000000000077 and keep row 0's old name.
        settle();
        assertEquals(null, tracker("864000000000077"));
        assertEquals("Ford Transit", tracker("864000000000001").name);
    }

    @Test
    public void theStandInsRefusalIsShownAndTheEditorStaysOpen() {
        TrackersFragment screen = open("demo", "demo123");
        click(screen.rootView, R.id.TrackersAddButton);
        FragmentFullTracker editor = screen.fullTrackerView;

        // This IMEI already belongs to row 1, so the server refuses and its own message is shown
        // as the toast.
        param(editor, R.id.TrackerFullImei, "864000000000002");
        param(editor, R.id.TrackerFullName, "Second Skoda");
        click(editor.rootView, R.id.TrackerFullCreateBut);
        until(() -> "A tracker with this IMEI is already registered".equals(ShadowToast.getTextOfLatestToast()));

        // After a refusal the editor stays open and the list keeps its three rows.
        assertFalse(editor.isHidden());
        assertEquals(3, screen.listAdapter.getItemCount());
    }

    @Test
    public void aServerOutOfReachEndsTheSavingAndSaysSo() {
        TrackersFragment screen = open("demo", "demo123");
        FragmentFullTracker editor = openTracker(screen, 0);
        param(editor, R.id.TrackerFullName, "Ford Transit Custom");
        // The server becomes unreachable only after the editor has loaded, so just the save meets
        // it.
        Backend.unreachable();
        ShadowToast.reset();
        click(editor.rootView, R.id.TrackerFullEditBut);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        settle();

        // The failed save shows texnicalError, keeps the editor open and hides the indicator.
        assertEquals(toast(screen, R.string.texnicalError), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isHidden());
        assertEquals(View.GONE, screen.getActivity().findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
    }
}
