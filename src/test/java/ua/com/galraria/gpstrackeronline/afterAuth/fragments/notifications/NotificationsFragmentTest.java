/*
 * Tests the notifications screen opened from the map's menu: its paged list, the filter by
 * tracker, type and date range, pull-to-refresh, and the offline, unreachable and left-early
 * cases. Expected rows are computed from Backend.server.state with the same owner and order the
 * screen is checked against, and compared by id with the JSON array held by the list adapter.
 * reply is the central wait: it keeps the adapter's current array and polls until a different
 * array object is installed, then settle gives layout and any late reply time to run. Tests that
 * expect no request use tap plus settle and then check that the array is still the same object.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import server.State;
import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;

/**
 * J11: the stand-in's notifications page by page, narrowed by the filter, refreshed by a swipe.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {
    /**
     * VAN is the serial behind the first tracker the filter tests pick, and CAR the one behind the
     * other tracker.
     */
    private static final String VAN = "864000000000001";
    private static final String CAR = "864000000000002";

    private AfterAuthController c;
    private NotificationsFragment f;

    /**
     * Thirty notifications for owner 1 at 20 a page give two pages: rows 0 to 19 on page one and
     * rows 20 to 29 on page two. Next and back move between them, and each move waits for a new
     * reply.
     */
    @Test
    public void thePagedListShowsTheStandInsNotifications() throws JSONException {
        open();
        List<State.Notification> all = expected(n -> true);

        assertEquals("Страница 1 из 2", text(c.findViewById(R.id.NotificationPageTitle)));
        assertEquals(ids(all.subList(0, 20)), shownIds());
        View first = list().getChildAt(0);
        // The expected date uses State.DATE_TIME, the same formatter whose output the row must
        // match exactly.
        assertEquals(all.get(0).date.format(State.DATE_TIME), text(first.findViewById(R.id.NotificationLineDate)));
        assertEquals(all.get(0).trackerName, text(first.findViewById(R.id.NotificationLineName)));
        assertEquals("Превышение скорости", text(first.findViewById(R.id.NotificationLineType)));
        assertEquals(all.get(0).message, text(first.findViewById(R.id.NotificationLineMessage)));

        // tap sends real touch events, so the paging buttons go through the same touch handling a
        // finger would.
        reply(() -> tap(c.findViewById(R.id.NotificationNextPageBut)));

        assertEquals("Страница 2 из 2", text(c.findViewById(R.id.NotificationPageTitle)));
        assertEquals(ids(all.subList(20, 30)), shownIds());

        reply(() -> tap(c.findViewById(R.id.NotificationBackPageBut)));

        assertEquals("Страница 1 из 2", text(c.findViewById(R.id.NotificationPageTitle)));
        assertEquals(ids(all.subList(0, 20)), shownIds());
    }

    /**
     * Back on page one and next on the last page must send nothing. After settle has allowed time
     * for any reply, assertSame shows the adapter still holds the very same array object.
     */
    @Test
    public void thePagingButtonsDoNothingOnTheFirstAndLastPage() {
        open();
        JSONArray firstPage = f.listAdapter.jsonArray;

        tap(c.findViewById(R.id.NotificationBackPageBut));
        settle();

        assertSame(firstPage, f.listAdapter.jsonArray);
        reply(() -> tap(c.findViewById(R.id.NotificationNextPageBut)));
        JSONArray lastPage = f.listAdapter.jsonArray;

        tap(c.findViewById(R.id.NotificationNextPageBut));
        settle();

        assertSame(lastPage, f.listAdapter.jsonArray);
        assertEquals("Страница 2 из 2", text(c.findViewById(R.id.NotificationPageTitle)));
    }

    /**
     * Starting from page two, a filter of one tracker, the overspeed type and a range from two
     * days ago to today must return to page one with only the matching notifications. The start
     * day is inclusive, because the expected set keeps every date not before it.
     */
    @Test
    public void theFilterNarrowsByTrackerTypeAndDateRangeFromTheFirstPage() throws JSONException {
        open();
        reply(() -> tap(c.findViewById(R.id.NotificationNextPageBut)));
        LocalDate from = LocalDate.now().minusDays(2);

        c.findViewById(R.id.NotificationFilterBut).performClick();
        choose("Ford Transit", "Превышение скорости");
        // The range dialog is reached through its window, and its start picker and ok button are
        // found by tag; as elsewhere, the picker's month counts from zero.
        f.filter.wpRange.performClick();
        Dialog range = f.filter.wpRange.getDialog();
        ((DatePicker) range.getWindow().getDecorView().findViewWithTag("start"))
                .updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        range.getWindow().getDecorView().findViewWithTag("ok").performClick();
        reply(() -> f.filter.rootView.findViewById(R.id.NotificationFilterConfirm).performClick());

        List<State.Notification> found = expected(n -> n.sn.equals(VAN) && n.type.equals("overspeed")
                && !n.date.toLocalDate().isBefore(from));
        assertTrue(found.size() > 0);
        assertEquals(ids(found), shownIds());
        assertEquals("Страница 1 из 1", text(c.findViewById(R.id.NotificationPageTitle)));
        assertTrue(f.filter.isHidden());
        // The range label shows both ends as two-digit day, two-digit month and four-digit year,
        // with the start first and today last.
        assertEquals(String.format("%1$td.%1$tm.%1$tY - %2$td.%2$tm.%2$tY", from, LocalDate.now()),
                text(f.filter.rootView.findViewById(R.id.NotificationFilterDateTextView)));
    }

    /**
     * A filter with nothing to show yields a toast, an empty list and a title of one page rather
     * than zero pages.
     */
    @Test
    public void anEmptyResultShowsNoData() {
        open();
        c.findViewById(R.id.NotificationFilterBut).performClick();
        choose("Skoda Octavia", "Превышение скорости");

        reply(() -> f.filter.rootView.findViewById(R.id.NotificationFilterConfirm).performClick());

        // Checks the premise first: the server really holds no overspeed notifications for CAR, so
        // the empty screen is the right answer.
        assertTrue(expected(n -> n.sn.equals(CAR) && n.type.equals("overspeed")).isEmpty());
        assertEquals("По этим параметрам ничего не найдено", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getChildCount());
        assertEquals("Страница 1 из 1", text(c.findViewById(R.id.NotificationPageTitle)));
    }

    /**
     * A notification put straight into the server state, newer than the rest, must appear at the
     * top after a swipe, and the spinner must stop.
     */
    @Test
    public void aSwipeDownReloadsTheList() throws JSONException {
        open();
        State.Notification added = new State.Notification();
        synchronized (Backend.server.state) {
            // The date is now, so newest-first order puts this notification on top; withNano(0)
            // keeps it at whole seconds.
            added.id = 100000;
            added.ownerId = 1;
            added.sn = CAR;
            added.trackerName = "Skoda Octavia";
            added.type = "engine";
            added.message = "Engine started";
            added.date = LocalDateTime.now().withNano(0);
            Backend.server.state.notifications.add(added);
        }

        reply(this::swipeDown);

        View first = list().getChildAt(0);
        assertEquals("Skoda Octavia", text(first.findViewById(R.id.NotificationLineName)));
        assertEquals("Двигатель", text(first.findViewById(R.id.NotificationLineType)));
        assertEquals("Engine started", text(first.findViewById(R.id.NotificationLineMessage)));
        // The first page still holds 20 rows, now shifted down by one because the added
        // notification comes first.
        assertEquals(ids(expected(n -> true).subList(0, 20)), shownIds());
        assertFalse(((SwipeRefreshLayout) c.findViewById(R.id.NotificationSwipeRefresh)).isRefreshing());
    }

    /**
     * Both back taps run while the test holds the server-state lock, so the second tap arrives
     * before any reply. The screen must not go below page one, and next afterwards still reaches
     * page two of two.
     */
    @Test
    public void backTappedTwiceBeforeTheReplyStopsAtTheFirstPage() {
        open();
        reply(() -> tap(c.findViewById(R.id.NotificationNextPageBut)));

        synchronized (Backend.server.state) {
            tap(c.findViewById(R.id.NotificationBackPageBut));
            tap(c.findViewById(R.id.NotificationBackPageBut));
        }
        // Backend.answered is awaited once the lock is released, then settle lets the held reply
        // be delivered before the next page is asked for.
        Backend.until(Backend::answered);
        settle();
        reply(() -> tap(c.findViewById(R.id.NotificationNextPageBut)));

        assertEquals("Страница 2 из 2", text(c.findViewById(R.id.NotificationPageTitle)));
    }

    /**
     * A choice made and then closed without confirming must not narrow the list. Confirming later
     * with the panel reopened applies no tracker or type and returns to page one with all rows.
     */
    @Test
    public void aChoiceClosedWithoutApplyingIsNeitherUsedNorAppliedLater() throws JSONException {
        open();
        c.findViewById(R.id.NotificationFilterBut).performClick();
        choose("Ford Transit", "Превышение скорости");
        f.filter.rootView.findViewById(R.id.NotificationFilterClose).performClick();
        Backend.until(() -> f.filter.isHidden());
        List<State.Notification> all = expected(n -> true);

        reply(() -> tap(c.findViewById(R.id.NotificationNextPageBut)));
        assertEquals(ids(all.subList(20, 30)), shownIds());

        c.findViewById(R.id.NotificationFilterBut).performClick();
        Backend.until(() -> !f.filter.isHidden());
        reply(() -> f.filter.rootView.findViewById(R.id.NotificationFilterConfirm).performClick());
        assertEquals(ids(all.subList(0, 20)), shownIds());
    }

    /**
     * Offline, opening the screen shows the no-internet toast and no list adapter is created;
     * after a second the loading indicator is hidden. Leaving for the trackers screen and idling
     * four seconds lets any delayed work the screen scheduled run after the fragment is gone.
     */
    @Test
    public void offlineTheListIsNotAskedForAndLeavingEndsTheWait() {
        Backend.fresh();
        c = App.signIn("demo", "demo123");
        App.trackersShown(c);
        App.network(c, false);
        c.findViewById(R.id.TrackingMenuBut).performClick();
        Backend.until(() -> !c.menu.isHidden());
        ShadowToast.reset();
        c.findViewById(R.id.MenuNotificationBut).performClick();
        Backend.until(() -> c.getString(R.string.notAccessToInternet).equals(ShadowToast.getTextOfLatestToast()));
        f = (NotificationsFragment) c.current;
        settle();
        assertEquals(null, f.listAdapter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, c.findViewById(R.id.AfterAuthIndicatorCont).getVisibility());

        c.findViewById(R.id.NotificationMenuBut).performClick();
        Backend.until(() -> !c.menu.isHidden());
        c.findViewById(R.id.MenuTrackersBut).performClick();
        Backend.until(() -> !f.isAdded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Everything up to leaving runs under the server-state lock, so the server cannot answer until
     * the fragment has been removed; any reply then arrives for a screen that is gone, and the
     * test only needs it to pass without failure.
     */
    @Test
    public void aReplyThatComesAfterTheScreenIsLeftIsDropped() {
        Backend.fresh();
        c = App.signIn("demo", "demo123");
        App.trackersShown(c);
        synchronized (Backend.server.state) {
            c.findViewById(R.id.TrackingMenuBut).performClick();
            Backend.until(() -> !c.menu.isHidden());
            c.findViewById(R.id.MenuNotificationBut).performClick();
            f = (NotificationsFragment) c.current;
            Backend.until(() -> f.filter.typeList.listAdapter != null && f.filter.typeList.listAdapter.protocol == f.filter);
            c.findViewById(R.id.NotificationMenuBut).performClick();
            Backend.until(() -> !c.menu.isHidden());
            c.findViewById(R.id.MenuTrackersBut).performClick();
            Backend.until(() -> !f.isAdded());
        }
        Backend.until(Backend::answered);
    }

    /**
     * With the server unreachable, a refresh must still end with the indicator hidden and the
     * spinner stopped.
     */
    @Test
    public void aRefreshThatCannotReachTheServerFreesTheScreen() {
        open();
        Backend.unreachable();
        swipeDown();
        Backend.until(Backend::answered);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.GONE, c.findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
        assertFalse(((SwipeRefreshLayout) c.findViewById(R.id.NotificationSwipeRefresh)).isRefreshing());
    }

    // ------------------------------------------------------------------ helpers

    private void open() {
        // Waits until the current fragment is a NotificationsFragment whose list adapter exists,
        // which only happens once the first page has arrived.
        Backend.fresh();
        c = App.signIn("demo", "demo123");
        App.trackersShown(c);
        c.findViewById(R.id.TrackingMenuBut).performClick();
        Backend.until(() -> !c.menu.isHidden());
        c.findViewById(R.id.MenuNotificationBut).performClick();
        Backend.until(() -> c.current instanceof NotificationsFragment
                && ((NotificationsFragment) c.current).listAdapter != null);
        f = (NotificationsFragment) c.current;
        settle();
    }

    /** In the open filter panel: the tracker from its list, then the type from its list. */
    private void choose(String tracker, String type) {
        // Each step waits for its panel to show. Picking a type closes both the tracker list and
        // the type list, and the texts in the filter panel confirm both choices.
        Backend.until(() -> !f.filter.isHidden());
        f.filter.rootView.findViewById(R.id.NotificationFilterCar).performClick();
        Backend.until(() -> !f.filter.carList.isHidden());
        App.row(c, R.id.NotificationCarListRecycleView, tracker).performClick();
        f.filter.rootView.findViewById(R.id.NotificationFilterType).performClick();
        Backend.until(() -> !f.filter.typeList.isHidden());
        App.row(c, R.id.NotificationTypeListRecycleView, type).performClick();
        Backend.until(() -> f.filter.carList.isHidden() && f.filter.typeList.isHidden());
        assertEquals(tracker, text(f.filter.rootView.findViewById(R.id.NotificationFilterCarTextView)));
        assertEquals(type, text(f.filter.rootView.findViewById(R.id.NotificationFilterTypeTextView)));
    }

    /** Runs the action and waits until the reply's rows are in the list. */
    private void reply(Runnable action) {
        // A change is detected by identity, because each reply installs a new JSONArray.
        // ShadowToast.reset clears older toasts so later checks see only this reply's.
        JSONArray before = f.listAdapter.jsonArray;
        ShadowToast.reset();
        action.run();
        Backend.until(() -> f.listAdapter.jsonArray != before);
        settle();
    }

    /** Lays the list out and gives a request that should not have been sent the time to come back. */
    private void settle() {
        // Ten rounds of 16 ms of main-looper time and 30 ms of real sleep give about 160 ms of
        // frames and 300 ms of wall time for background work to come back.
        for (int i = 0; i < 10; i++) {
            Backend.until(() -> true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            SystemClock.sleep(30);
        }
    }

    /**
     * Mirrors the screen's query: owner 1's notifications only, newest first by date with id as
     * tie-break. reversed flips both keys, so of two notifications at the same time the higher id
     * comes first.
     */
    private List<State.Notification> expected(Predicate<State.Notification> filter) {
        synchronized (Backend.server.state) {
            return Backend.server.state.notifications.stream().filter(n -> n.ownerId == 1 && filter.test(n))
                    .sorted(Comparator.comparing((State.Notification n) -> n.date).thenComparing(n -> n.id).reversed())
                    .collect(Collectors.toList());
        }
    }

    private static List<String> ids(List<State.Notification> notifications) {
        return notifications.stream().map(n -> String.valueOf(n.id)).collect(Collectors.toList());
    }

    /**
     * Reads ids from the adapter's JSON array for as many items as the RecyclerView's adapter
     * reports, not from laid-out children, so rows below the screen count too.
     */
    private List<String> shownIds() throws JSONException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            ids.add(f.listAdapter.jsonArray.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private RecyclerView list() {
        return c.findViewById(R.id.NotificationRecycleView);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A finger put on the view and lifted: a click only where the view takes clicks. */
    private static void tap(View view) {
        // Both events share one down time, and the up follows 50 ms later, well short of a long
        // press.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * A finger pulled down the list from its top, far enough to refresh. The layout calls its
     * listener once its spinner's animation has run, which needs frames drawn; that call is made
     * here.
     */
    private void swipeDown() {
        // Ten moves of 30 px each pull the finger from y 10 to y 310 over 200 ms, and it is
        // released at 250 ms.
        SwipeRefreshLayout swipe = c.findViewById(R.id.NotificationSwipeRefresh);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 10 + 30 * i, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, 310, 0));
        // The layout must already report refreshing, which proves the pull went far enough.
        assertTrue(swipe.isRefreshing());
        try {
            // mListener is a private field of SwipeRefreshLayout; if reflection cannot read it,
            // the test fails with an AssertionError instead of silently skipping the refresh.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
