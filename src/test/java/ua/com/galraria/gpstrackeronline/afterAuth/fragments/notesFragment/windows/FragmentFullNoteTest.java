/*
 * Drives the note editor end to end under Robolectric. Each test starts from a fresh Backend,
 * signs in as demo, opens the notes list, then works the editor's views by id and checks the
 * outcome twice: in Backend.server.state and in the rows the notes list shows. The helpers click,
 * type and date each act on the editor and then call Backend.until, so work posted by the action
 * can run before the next step. Every read of the server's notes, whether in stored or a count,
 * takes the lock on the state object. Every test calls open first, because screen and editor are
 * only assigned there.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragmentTest.notes;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragmentTest.openFilter;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragmentTest.openNotes;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragmentTest.pick;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragmentTest.pickUser;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragmentTest.row;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragmentTest.subjects;
import static ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragmentTest.text;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

import server.State;
import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;

/**
 * J18: the note editor opened from the notes list; each change reaches the stand-in and the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class FragmentFullNoteTest {

    /**
     * The signed-in main screen; string resources, the notes fragment and its list rows are all
     * reached through it.
     */
    private AfterAuthController screen;
    /**
     * The notes fragment's full-note editor, read once in open; its tracker list, reminder list
     * and field-edit window are fields on it and share its lifetime.
     */
    private FragmentFullNote editor;

    /**
     * Backend.fresh runs before the sign-in, so the sign-in and the first notes load go to the
     * server state it prepares, and no notes from an earlier test remain.
     */
    private void open() {
        Backend.fresh();
        screen = openNotes("demo", "demo123");
        editor = notes(screen).fragmentFullNote;
    }

    /**
     * Clicks a view inside the editor, then calls Backend.until with a condition that holds at
     * once, used here as a pause so work started by the click can proceed before the next step.
     */
    private void click(int id) {
        editor.rootView.findViewById(id).performClick();
        Backend.until(() -> true);
    }

    /** Taps a field, types into the edit window and confirms it. */
    private void type(int field, String value) {
        click(field);
        // The edit window must be showing after the tap; if the field did not open it, the text
        // below would go into a hidden view and the failure would surface much later.
        assertTrue(editor.fragmentFullNoteEditParam.isVisible());
        ((EditText) editor.fragmentFullNoteEditParam.rootView.findViewById(R.id.FullNoteEditParamText)).setText(value);
        editor.fragmentFullNoteEditParam.rootView.findViewById(R.id.FullNoteEditParamConfirmButton).performClick();
        // Waits until the confirm closes the window, so the next field is not tapped while this
        // one is still open.
        Backend.until(() -> !editor.fragmentFullNoteEditParam.isVisible());
    }

    /** Taps a date field and picks the day in its dialog. */
    private void date(int field, LocalDate day) {
        click(field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero and LocalDate from one, hence the minus one; for a
        // day in March getMonthValue gives 3 and the picker receives 2.
        dialog.getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.until(() -> true);
    }

    /**
     * Returns the first stored note whose subject matches, or null when none does; the read runs
     * under the same monitor the tests use for every other access to Backend.server.state.
     */
    private State.Note stored(String subject) {
        synchronized (Backend.server.state) {
            return Backend.server.state.notes.stream().filter(n -> n.subject.equals(subject)).findFirst().orElse(null);
        }
    }

    /**
     * Polls until the newest toast carries this exact resource string; waiting only for any toast
     * could end on an older one.
     */
    private void waitForToast(int message) {
        Backend.until(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Creates a note with every field set (tracker, a date two days back, distance, price,
     * description, and a reminder by both date and distance), then checks each value on the server
     * and in the list row.
     */
    @Test
    public void aNewNoteWithItsTrackerDatesAmountsAndReminderReachesTheStandInAndTheList() {
        open();
        notes(screen).rootView.findViewById(R.id.NotesAddButton).performClick();
        Backend.until(() -> editor.isVisible());
        // A new note shows the create button, and its reminder section stays hidden until a
        // reminder type is chosen.
        assertEquals(View.VISIBLE, editor.rootView.findViewById(R.id.FullNoteCreateBut).getVisibility());
        assertEquals(View.GONE, editor.rootView.findViewById(R.id.FullNoteRemindSection).getVisibility());

        click(R.id.FullNoteNameTrackerLinear);
        // pick taps the row with this text in the trackers list; the choice closes the list and
        // writes the tracker's name into the editor.
        pick(editor.fragmentFullNoteTrackers.rootView, R.id.FullNoteTrackersListRecycle, "Skoda Octavia");
        assertFalse(editor.fragmentFullNoteTrackers.isVisible());
        assertEquals("Skoda Octavia", text(editor.rootView, R.id.FullNoteNameTracker));
        // A date relative to today, so the expected strings below are built from the same value
        // rather than fixed.
        LocalDate day = LocalDate.now().minusDays(2);
        date(R.id.FullNoteDate, day);
        type(R.id.FullNoteName, "Brake fluid");
        type(R.id.FullNoteMiliego, "153500");
        type(R.id.FullNotePrice, "640");
        type(R.id.FullNoteDescription, "DOT 4");
        // Choosing the date-and-distance reminder reveals both reminder inputs, which the next two
        // asserts check before they are filled.
        click(R.id.FullNoteRemindBut);
        pick(editor.fragmentFullNoteReminders.rootView, R.id.FullNoteRemindersListRecycle,
                screen.getString(R.string.onDateAndDistance));
        assertEquals(View.VISIBLE, editor.rootView.findViewById(R.id.FullNoteDateRemindLinear).getVisibility());
        assertEquals(View.VISIBLE, editor.rootView.findViewById(R.id.FullNoteMiliegoRemindLinear).getVisibility());
        date(R.id.FullNoteDateRemind, day.plusYears(2));
        type(R.id.FullNoteMiliegoRemind, "200000");

        // The toast and the list are awaited separately, because the toast alone does not show
        // that the list has reloaded with the new row.
        click(R.id.FullNoteCreateBut);
        waitForToast(R.string.noteAdded);
        Backend.until(() -> subjects(screen).contains("Brake fluid"));

        assertFalse(editor.isVisible());
        State.Note note = stored("Brake fluid");
        // The tracker chosen by name is stored as its serial number, not as the display text.
        assertEquals("864000000000002", note.sn);
        assertEquals(day.toString(), note.date);
        assertEquals("153500", note.distance);
        assertEquals("640", note.cost);
        assertEquals("DOT 4", note.note);
        // The date-and-distance reminder is stored as the code 3; the reminder date is today plus
        // two years, two days back.
        assertEquals("3", note.remind);
        assertEquals(day.plusYears(2).toString(), note.dateRemind);
        assertEquals("200000", note.distanceRemind);
        // The next test checks that Winter tyres is dated three days back, so a note two days back
        // sorting ahead of it fits a newest-first order.
        assertEquals(Arrays.asList("Car wash", "Brake fluid", "Winter tyres", "Office parking", "Phone top-up"),
                subjects(screen));
        View row = row(screen, "Brake fluid");
        assertEquals("Skoda Octavia", text(row, R.id.NotesLineTracker));
        assertEquals(day.plusYears(2).toString(), text(row, R.id.NotesLineDateRemindBlack));
        assertEquals("200000", text(row, R.id.NotesLineKmRemindBlack));
    }

    @Test
    public void aTappedNoteOpensFilledAndItsChangesAreSaved() {
        // Opening an existing note fills every field from it. Only the distance-reminder row
        // shows, which matches its stored reminder code 2, and the edit button replaces the create
        // button.
        open();
        row(screen, "Winter tyres").performClick();
        Backend.until(() -> editor.isVisible());
        assertEquals("Winter tyres", text(editor.rootView, R.id.FullNoteName));
        assertEquals("Skoda Octavia", text(editor.rootView, R.id.FullNoteNameTracker));
        assertEquals("153000", text(editor.rootView, R.id.FullNoteMiliego));
        assertEquals("1200", text(editor.rootView, R.id.FullNotePrice));
        assertEquals("Swap to winter tyres", text(editor.rootView, R.id.FullNoteDescription));
        assertEquals("155000", text(editor.rootView, R.id.FullNoteMiliegoRemind));
        assertEquals(View.GONE, editor.rootView.findViewById(R.id.FullNoteDateRemindLinear).getVisibility());
        assertEquals(View.VISIBLE, editor.rootView.findViewById(R.id.FullNoteMiliegoRemindLinear).getVisibility());
        assertEquals(View.GONE, editor.rootView.findViewById(R.id.FullNoteCreateBut).getVisibility());
        assertEquals(View.VISIBLE, editor.rootView.findViewById(R.id.FullNoteEditBut).getVisibility());

        // Changes the subject, the price and the tracker, then saves with the edit button.
        type(R.id.FullNoteName, "Summer tyres");
        type(R.id.FullNotePrice, "1300");
        click(R.id.FullNoteNameTrackerLinear);
        pick(editor.fragmentFullNoteTrackers.rootView, R.id.FullNoteTrackersListRecycle, "Ford Transit");
        click(R.id.FullNoteEditBut);
        waitForToast(R.string.noteEdided);
        Backend.until(() -> subjects(screen).contains("Summer tyres"));

        assertFalse(editor.isVisible());
        // The edit replaces the note: the old subject is gone from the server, and the new one
        // carries the other tracker's serial, while the reminder code and the date three days back
        // stay as they were.
        assertNull(stored("Winter tyres"));
        State.Note note = stored("Summer tyres");
        assertEquals("1300", note.cost);
        assertEquals("864000000000001", note.sn);
        assertEquals("2", note.remind);
        assertEquals(LocalDate.now().minusDays(3).toString(), note.date);
        assertEquals("Ford Transit", text(row(screen, "Summer tyres"), R.id.NotesLineTracker));
    }

    @Test
    public void aNoteIsDeletedAfterTheUserConfirms() {
        // Delete asks first. The negative button leaves the editor open and the note kept; only
        // the positive button sends the delete.
        open();
        row(screen, "Car wash").performClick();
        Backend.until(() -> editor.isVisible());

        click(R.id.FullNoteDelBut);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Backend.until(() -> true);
        assertTrue(editor.isVisible());
        click(R.id.FullNoteDelBut);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.noteDeleted);
        Backend.until(() -> !subjects(screen).contains("Car wash"));

        assertFalse(editor.isVisible());
        assertNull(stored("Car wash"));
        // With Car wash gone, the list starts at the next note and keeps the rest in the same
        // order.
        assertEquals(Arrays.asList("Winter tyres", "Office parking", "Phone top-up", "Oil change", "Insurance"),
                subjects(screen));
    }

    @Test
    public void nothingIsSentWithoutANetworkOrWithAnEmptyName() {
        // Counts the server's notes before anything is tried, so the test can show later that the
        // refused saves added none.
        open();
        int before;
        synchronized (Backend.server.state) {
            before = Backend.server.state.notes.size();
        }
        notes(screen).rootView.findViewById(R.id.NotesAddButton).performClick();
        Backend.until(() -> editor.isVisible());
        // With an empty subject, create only shows the fillTheme toast; the editor stays open and
        // no request is made.
        click(R.id.FullNoteCreateBut);
        assertEquals(screen.getString(R.string.fillTheme), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isVisible());

        type(R.id.FullNoteName, "Parking");
        // With the network switched off through App.network, create shows the no-internet toast,
        // and the note count below proves nothing reached the server.
        App.network(screen, false);
        click(R.id.FullNoteCreateBut);
        assertEquals(screen.getString(R.string.notAccessToInternet), ShadowToast.getTextOfLatestToast());
        synchronized (Backend.server.state) {
            assertEquals(before, Backend.server.state.notes.size());
        }
        // Back online, the same save goes through. A note with no tracker, price or reminder is
        // stored with "0" in each and today's date, and its row shows "---" for the tracker.
        App.network(screen, true);
        click(R.id.FullNoteCreateBut);
        waitForToast(R.string.noteAdded);
        State.Note note = stored("Parking");
        assertEquals("0", note.sn);
        assertEquals("0", note.remind);
        assertEquals("0", note.cost);
        assertEquals(LocalDate.now().toString(), note.date);
        Backend.until(() -> subjects(screen).contains("Parking"));
        assertEquals("---", text(row(screen, "Parking"), R.id.NotesLineTracker));

        row(screen, "Parking").performClick();
        Backend.until(() -> editor.isVisible());
        // Clearing the subject of a stored note blocks both edit and delete with the fillTheme
        // toast; ShadowToast.reset before each action makes sure the toast checked is a new one.
        type(R.id.FullNoteName, "");
        ShadowToast.reset();
        click(R.id.FullNoteEditBut);
        assertEquals(screen.getString(R.string.fillTheme), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.FullNoteDelBut);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.until(() -> true);
        assertEquals(screen.getString(R.string.fillTheme), ShadowToast.getTextOfLatestToast());
        // The count is still one above the start and the note keeps its subject, so neither
        // refused action reached the server.
        synchronized (Backend.server.state) {
            assertEquals(before + 1, Backend.server.state.notes.size());
        }
        assertEquals("Parking", stored("Parking").subject);
    }

    @Test
    public void aNoteOfAnotherUserIsRefusedWithTheStandInsMessage() {
        // Switches the list filter to the user driver, so that driver's note Service is listed and
        // can be opened.
        open();
        View filter = openFilter(notes(screen));
        pickUser(notes(screen), "driver");
        filter.findViewById(R.id.confirmBut).performClick();
        Backend.until(() -> subjects(screen).contains("Service"));

        row(screen, "Service").performClick();
        Backend.until(() -> editor.isVisible());
        type(R.id.FullNotePrice, "4000");
        click(R.id.FullNoteEditBut);
        // The server's refusal text is shown as the toast unchanged; the editor stays open and the
        // stored cost keeps its old value.
        Backend.until(() -> "Unknown note".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(editor.isVisible());
        assertEquals("3500", stored("Service").cost);
    }

    @Test
    public void aSaveThatCannotReachTheServerSaysSoAndFreesTheScreen() {
        // Backend.unreachable makes the save fail. After the texnicalError toast, a second of
        // main-looper time lets the loading indicator be hidden, and the editor stays open so the
        // user can try again.
        open();
        row(screen, "Car wash").performClick();
        Backend.until(() -> editor.isVisible());
        type(R.id.FullNotePrice, "300");
        Backend.unreachable();
        click(R.id.FullNoteEditBut);
        waitForToast(R.string.texnicalError);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.GONE, screen.findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
        assertTrue(editor.isVisible());
    }
}
