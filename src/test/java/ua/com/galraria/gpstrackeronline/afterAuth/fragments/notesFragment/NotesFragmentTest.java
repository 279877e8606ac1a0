/*
 * Tests the notes list screen under Robolectric, reached by signing in, opening the side menu from
 * the tracking map and choosing Notes. The public static helpers read the rows the RecyclerView
 * has laid out and drive the filter window with its user and tracker pickers. Each test starts
 * from Backend.fresh(), may add or remove notes in the server state under that state's lock, and
 * then asserts on what the list shows. pullDown imitates a finger drag for the refresh tests. The
 * tall w400dp-h2000dp screen gives the list room to lay out every row of a page.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.State;
import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.my_db;

/**
 * J17: the notes list, reached through the menu of the main screen, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class NotesFragmentTest {

    /** Signs in, opens the menu on the map and chooses Notes; waits for the first page and the users. */
    public static AfterAuthController openNotes(String login, String password) {
        AfterAuthController screen = App.signIn(login, password);
        // The map's first replies, the tracker settings among them, come in before the user leaves it.
        my_db store = new my_db();
        // The store is opened on the signed-in activity so the wait can read the stored tracker
        // settings; it waits until the menu button exists and that entry no longer reads "non".
        store.init(screen);
        Backend.until(() -> screen.findViewById(R.id.TrackingMenuBut) != null
                && !store.getString(MyDbKeys.trackerSettings).equals("non"));
        screen.findViewById(R.id.TrackingMenuBut).performClick();
        Backend.until(() -> screen.menu.isVisible());
        screen.findViewById(R.id.MenuNoteBut).performClick();
        // Returns only once rows are shown and the filter's user label (textView1) is filled,
        // since the filter tests read that label straight away.
        Backend.until(() -> !subjects(screen).isEmpty()
                && !text(notes(screen).noteFilter.rootView, R.id.textView1).isEmpty());
        return screen;
    }

    public static NotesFragment notes(AfterAuthController screen) {
        // Valid only while the notes fragment is current; on any other screen the cast throws
        // ClassCastException.
        return (NotesFragment) screen.current;
    }

    /** The subjects of the rows the list shows, top to bottom. */
    public static List<String> subjects(AfterAuthController screen) {
        List<String> shown = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.NotesRecycleView);
        // getChildCount counts only rows the RecyclerView has laid out, hence the tall screen; a
        // null list, on screens without notes, gives an empty result, which the offline test
        // relies on.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.NotesLineTopic)).getText().toString());
        }
        return shown;
    }

    public static View row(AfterAuthController screen, String subject) {
        RecyclerView list = screen.findViewById(R.id.NotesRecycleView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.NotesLineTopic)).getText().toString().equals(subject)) {
                return row;
            }
        }
        // The failure names the subjects that were shown, so a missing row can be told from a
        // wrong page.
        throw new AssertionError(subject + " is not shown in " + subjects(screen));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the row of a picker list whose title is the given text. */
    public static void pick(View picker, int listId, String title) {
        RecyclerView list = picker.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Both pickers are read through the NotificationCarListLineTitle view of their rows;
            // the first row whose title matches is clicked, so duplicate titles resolve to the
            // topmost.
            if (text(list.getChildAt(i), R.id.NotificationCarListLineTitle).equals(title)) {
                list.getChildAt(i).performClick();
                Backend.until(() -> true);
                return;
            }
        }
        throw new AssertionError(title + " is not in the list");
    }

    private static List<String> titles(View picker, int listId) {
        List<String> shown = new ArrayList<>();
        RecyclerView list = picker.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(text(list.getChildAt(i), R.id.NotificationCarListLineTitle));
        }
        return shown;
    }

    /** Opens the filter window from the list's bar. */
    public static View openFilter(NotesFragment notes) {
        notes.rootView.findViewById(R.id.filterBut).performClick();
        Backend.until(() -> notes.noteFilter.isVisible());
        return notes.noteFilter.rootView;
    }

    public static void pickUser(NotesFragment notes, String login) {
        notes.noteFilter.rootView.findViewById(R.id.usersBut).performClick();
        Backend.until(() -> notes.noteFilter.filterUsers.isVisible());
        // The user picker is not closed here; the tests check that choosing a user hides it.
        pick(notes.noteFilter.filterUsers.rootView, R.id.recycleView, login);
    }

    /**
     * Pulls the list down with the finger, as the user does to refresh it. The layout tells its
     * listener when the spinner's animation ends, which Robolectric does not draw: that end is
     * given to the spinner here.
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The drag starts at y=50, moves in 40 px steps from 60 up to 980 with event times rising
        // with y, and lifts at y=1000 at t+1100 ms, so it reads as one continuous pull down the
        // middle.
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 60; y <= 1000; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // After a second of idling the layout must report refreshing, so a drag that failed to
        // start a refresh fails here before the spinner is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(layout.isRefreshing());
        // mCircleView is the layout's private spinner view, and View.onAnimationEnd is protected,
        // so both are reached by reflection before the end is delivered.
        Field spinner = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        spinner.setAccessible(true);
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner.get(layout));
    }

    @Test
    public void theMenuOpensTheStandInsNotesPageByPage() {
        Backend.fresh();
        AfterAuthController screen = openNotes("demo", "demo123");
        View page = notes(screen).rootView;
        // A second of idling lets the busy overlay be hidden before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, screen.findViewById(R.id.AfterAuthIndicatorCont).getVisibility());

        // Five notes fill page 1 and a sixth makes page 2; the back button is not clickable on
        // page 1 and the next button is not clickable on the last page.
        assertEquals(Arrays.asList("Car wash", "Winter tyres", "Office parking", "Phone top-up", "Oil change"),
                subjects(screen));
        assertEquals(screen.getString(R.string.page) + " 1 " + screen.getString(R.string.of) + " 2",
                text(page, R.id.NotesPageTitle));
        assertFalse(page.findViewById(R.id.NotesBackPageBut).isClickable());
        assertTrue(page.findViewById(R.id.NotesNextPageBut).isClickable());

        page.findViewById(R.id.NotesNextPageBut).performClick();
        Backend.until(() -> subjects(screen).equals(Arrays.asList("Insurance")));
        assertEquals(screen.getString(R.string.page) + " 2 " + screen.getString(R.string.of) + " 2",
                text(page, R.id.NotesPageTitle));
        assertTrue(page.findViewById(R.id.NotesBackPageBut).isClickable());
        assertFalse(page.findViewById(R.id.NotesNextPageBut).isClickable());

        page.findViewById(R.id.NotesBackPageBut).performClick();
        // Going back shows the full first page of five rows again.
        Backend.until(() -> subjects(screen).size() == 5);
    }

    @Test
    public void theFilterNarrowsTheListToAUserAndToATracker() {
        Backend.fresh();
        AfterAuthController screen = openNotes("demo", "demo123");
        NotesFragment notes = notes(screen);
        View filter = openFilter(notes);
        assertEquals("demo", text(filter, R.id.textView1));
        assertEquals(screen.getString(R.string.all_trackers), text(filter, R.id.textView2));

        // After driver is chosen the user picker closes and the tracker label reads no_trackers;
        // the list itself changes only on confirm.
        pickUser(notes, "driver");
        assertEquals(Arrays.asList("demo", "driver"), titles(notes.noteFilter.filterUsers.rootView, R.id.recycleView));
        assertFalse(notes.noteFilter.filterUsers.isVisible());
        assertEquals("driver", text(filter, R.id.textView1));
        assertEquals(screen.getString(R.string.no_trackers), text(filter, R.id.textView2));
        filter.findViewById(R.id.confirmBut).performClick();
        // Confirming hides the filter window and reloads the list with driver's two notes.
        Backend.until(() -> subjects(screen).equals(Arrays.asList("Brake pads", "Service")));
        assertFalse(notes.noteFilter.isVisible());

        // Reopened, the window still shows the confirmed user, driver.
        openFilter(notes);
        assertEquals("driver", text(filter, R.id.textView1));
        pickUser(notes, "demo");
        filter.findViewById(R.id.carsBut).performClick();
        Backend.until(() -> notes.noteFilter.filterTrackers.isVisible());
        // The tracker picker lists the all_trackers entry first, then demo's three trackers.
        assertEquals(Arrays.asList(screen.getString(R.string.all_trackers), "Ford Transit", "Skoda Octavia", "Courier Ivan"),
                titles(notes.noteFilter.filterTrackers.rootView, R.id.recycleView));
        pick(notes.noteFilter.filterTrackers.rootView, R.id.recycleView, "Skoda Octavia");
        assertEquals("Skoda Octavia", text(filter, R.id.textView2));
        filter.findViewById(R.id.confirmBut).performClick();
        Backend.until(() -> subjects(screen).equals(Arrays.asList("Car wash", "Winter tyres")));
        // A filtered row shows its tracker's name, not its serial number.
        assertEquals("Skoda Octavia", text(row(screen, "Car wash"), R.id.NotesLineTracker));
    }

    @Test
    public void pullingTheListDownReloadsItFromTheStandIn() throws Exception {
        Backend.fresh();
        AfterAuthController screen = openNotes("demo", "demo123");
        // The note is removed from the server state under its lock after the list has loaded, so
        // only a reload can drop it from the screen.
        synchronized (Backend.server.state) {
            Backend.server.state.notes.removeIf(n -> n.subject.equals("Car wash"));
        }
        SwipeRefreshLayout layout = screen.findViewById(R.id.NotesSwipeRefresh);

        pullDown(layout);
        Backend.until(() -> !subjects(screen).contains("Car wash"));

        // With Car wash gone, Insurance moves up from page 2 to fill the fifth row.
        assertEquals(Arrays.asList("Winter tyres", "Office parking", "Phone top-up", "Oil change", "Insurance"),
                subjects(screen));
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void eachRowShowsItsTrackerAndOnlyTheRemindersItHasWithAnOverdueDateInRed() {
        Backend.fresh();
        synchronized (Backend.server.state) {
            // The added note belongs to owner 1, has no tracker, is dated today and carries a
            // reminder date five days back.
            State.Note late = new State.Note();
            late.id = Backend.server.state.nextId();
            late.ownerId = 1;
            late.subject = "Road tax";
            late.remind = "1";
            late.date = LocalDate.now().toString();
            late.dateRemind = LocalDate.now().minusDays(5).toString();
            Backend.server.state.notes.add(late);
        }
        AfterAuthController screen = openNotes("demo", "demo123");

        View late = row(screen, "Road tax");
        // A note with no tracker shows --- in the tracker label.
        assertEquals("---", text(late, R.id.NotesLineTracker));
        assertEquals(View.VISIBLE, late.findViewById(R.id.NotesLineDateRemind).getVisibility());
        assertEquals(View.GONE, late.findViewById(R.id.NotesLineKmRemind).getVisibility());
        // The date reminder reads (-5) for five days past and is drawn in red, while Office
        // parking's reminder count is drawn in mainColor.
        assertEquals("(-5)", text(late, R.id.NotesLineDateRemindOrange));
        assertEquals(screen.getColor(R.color.red),
                ((TextView) late.findViewById(R.id.NotesLineDateRemindOrange)).getCurrentTextColor());
        View parking = row(screen, "Office parking");
        assertEquals(screen.getColor(R.color.mainColor),
                ((TextView) parking.findViewById(R.id.NotesLineDateRemindOrange)).getCurrentTextColor());
        View tyres = row(screen, "Winter tyres");
        assertEquals("Skoda Octavia", text(tyres, R.id.NotesLineTracker));
        assertEquals(View.GONE, tyres.findViewById(R.id.NotesLineDateRemind).getVisibility());
        assertEquals(View.VISIBLE, tyres.findViewById(R.id.NotesLineKmRemind).getVisibility());
        // A distance reminder shows the target reading in black and the bracketed figure beside
        // it, with the date block hidden.
        assertEquals("155000", text(tyres, R.id.NotesLineKmRemindBlack));
        assertEquals("(1600)", text(tyres, R.id.NotesLineKmRemindOrange));
        View wash = row(screen, "Car wash");
        // Car wash has neither reminder, so both reminder blocks are hidden.
        assertEquals(View.GONE, wash.findViewById(R.id.NotesLineDateRemind).getVisibility());
        assertEquals(View.GONE, wash.findViewById(R.id.NotesLineKmRemind).getVisibility());
    }

    @Test
    public void theFilterWindowReopensWithWhatWasLastConfirmed() {
        Backend.fresh();
        AfterAuthController screen = openNotes("demo", "demo123");
        NotesFragment notes = notes(screen);
        View filter = openFilter(notes);
        filter.findViewById(R.id.carsBut).performClick();
        Backend.until(() -> notes.noteFilter.filterTrackers.isVisible());
        pick(notes.noteFilter.filterTrackers.rootView, R.id.recycleView, "Skoda Octavia");
        filter.findViewById(R.id.confirmBut).performClick();
        // Two rows means the Skoda Octavia filter is in force.
        Backend.until(() -> subjects(screen).size() == 2);

        openFilter(notes);
        pickUser(notes, "driver");
        // Closing without confirming discards the driver choice, so on reopening the window shows
        // demo and Skoda Octavia, the last confirmed values.
        filter.findViewById(R.id.closeBut).performClick();
        Backend.until(() -> !notes.noteFilter.isVisible());
        openFilter(notes);
        assertEquals("demo", text(filter, R.id.textView1));
        assertEquals("Skoda Octavia", text(filter, R.id.textView2));

        // Another user and back resets the tracker to the first entry, and that is what is confirmed.
        pickUser(notes, "driver");
        pickUser(notes, "demo");
        assertEquals(screen.getString(R.string.all_trackers), text(filter, R.id.textView2));
        filter.findViewById(R.id.confirmBut).performClick();
        // Five rows again means all of demo's trackers are confirmed.
        Backend.until(() -> subjects(screen).size() == 5);
        openFilter(notes);
        assertEquals(screen.getString(R.string.all_trackers), text(filter, R.id.textView2));
    }

    @Test
    public void aConfirmedFilterStartsOnItsFirstPageAndStaysForARefresh() throws Exception {
        Backend.fresh();
        // The note names a serial absent from demo's tracker settings and is dated 90 days back;
        // it appears on page 2 after Insurance.
        synchronized (Backend.server.state) {
            State.Note old = new State.Note();
            old.id = Backend.server.state.nextId();
            old.ownerId = 1;
            old.sn = "864000000000099";
            old.subject = "Sold van";
            old.date = LocalDate.now().minusDays(90).toString();
            old.dateRemind = old.date;
            Backend.server.state.notes.add(old);
        }
        AfterAuthController screen = openNotes("demo", "demo123");
        NotesFragment notes = notes(screen);
        notes.rootView.findViewById(R.id.NotesNextPageBut).performClick();
        Backend.until(() -> subjects(screen).equals(Arrays.asList("Insurance", "Sold van")));
        // A tracker no longer in the settings leaves the reused row's label empty.
        assertEquals("", text(row(screen, "Sold van"), R.id.NotesLineTracker));

        View filter = openFilter(notes);
        filter.findViewById(R.id.carsBut).performClick();
        Backend.until(() -> notes.noteFilter.filterTrackers.isVisible());
        pick(notes.noteFilter.filterTrackers.rootView, R.id.recycleView, "Skoda Octavia");
        filter.findViewById(R.id.confirmBut).performClick();
        // The wait also requires Backend.answered() before the rows and the page title are read.
        Backend.until(() -> !subjects(screen).contains("Sold van") && Backend.answered());
        // Although page 2 was shown, the confirmed filter starts on page 1, and its two Skoda
        // notes make a single page (1 of 1).
        assertEquals(Arrays.asList("Car wash", "Winter tyres"), subjects(screen));
        assertEquals(screen.getString(R.string.page) + " 1 " + screen.getString(R.string.of) + " 1",
                text(notes.rootView, R.id.NotesPageTitle));

        synchronized (Backend.server.state) {
            Backend.server.state.notes.removeIf(n -> n.subject.equals("Car wash"));
        }
        // The refresh keeps the confirmed filter: only Winter tyres remains, not the unfiltered
        // list.
        pullDown(screen.findViewById(R.id.NotesSwipeRefresh));
        Backend.until(() -> !subjects(screen).contains("Car wash"));
        assertEquals(Arrays.asList("Winter tyres"), subjects(screen));
    }

    @Test
    public void offlineTheListIsNotAskedForAndLeavingEndsTheWait() {
        Backend.fresh();
        AfterAuthController screen = App.signIn("demo", "demo123");
        App.trackersShown(screen);
        // The network is switched off after the trackers are shown, so choosing Notes meets no
        // connection.
        App.network(screen, false);
        screen.findViewById(R.id.TrackingMenuBut).performClick();
        Backend.until(() -> screen.menu.isVisible());
        ShadowToast.reset();
        screen.findViewById(R.id.MenuNoteBut).performClick();
        // The notAccessToInternet toast is the sign that the notes were not requested.
        Backend.until(() -> screen.getString(R.string.notAccessToInternet).equals(ShadowToast.getTextOfLatestToast()));
        // Ten rounds of a 30 ms real sleep and a pump give any stray reply time to land; the list
        // must still be empty afterwards.
        for (int i = 0; i < 10; i++) {
            SystemClock.sleep(30);
            Backend.until(() -> true);
        }
        assertTrue(subjects(screen).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Even without a reply, the busy overlay is gone after a second.
        assertEquals(View.GONE, screen.findViewById(R.id.AfterAuthIndicatorCont).getVisibility());

        notes(screen).rootView.findViewById(R.id.NotesMenuBut).performClick();
        Backend.until(() -> screen.menu.isVisible());
        screen.findViewById(R.id.MenuTrackersBut).performClick();
        // Leaving for Trackers must replace the notes fragment and remove its list; the
        // four-second idle then runs delayed main-looper tasks with the notes screen already gone.
        Backend.until(() -> !(screen.current instanceof NotesFragment) && screen.findViewById(R.id.NotesRecycleView) == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void aReplyThatComesAfterTheScreenIsLeftIsDropped() {
        Backend.fresh();
        AfterAuthController screen = App.signIn("demo", "demo123");
        App.trackersShown(screen);
        // The whole visit runs while holding the lock on the server state; the test expects the
        // notes reply only after notes.isAdded() is false, and the final wait on
        // Backend.answered() lets that reply arrive with no failure.
        synchronized (Backend.server.state) {
            screen.findViewById(R.id.TrackingMenuBut).performClick();
            Backend.until(() -> screen.menu.isVisible());
            screen.findViewById(R.id.MenuNoteBut).performClick();
            NotesFragment notes = notes(screen);
            // Waiting for the tracker picker's root view shows the fragment was set up before it
            // is left.
            Backend.until(() -> notes.noteFilter.filterTrackers.rootView != null);
            notes.rootView.findViewById(R.id.NotesMenuBut).performClick();
            Backend.until(() -> screen.menu.isVisible());
            screen.findViewById(R.id.MenuTrackersBut).performClick();
            Backend.until(() -> !notes.isAdded());
        }
        Backend.until(Backend::answered);
    }
}
