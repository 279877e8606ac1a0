/*
 * Drives the trackers list screen end to end under Robolectric. Each test signs in through App,
 * opens the list from the main screen's menu and lets the main looper run. It then checks the
 * rows, page title, filter, refresh and error handling against what Backend.server.state holds,
 * changing that state only inside its lock. The helpers open, settle, until, row and text are
 * public and static so the editor tests can reuse them. reload pairs a request with a wait for the
 * adapter's array to be replaced, so later assertions read the new reply rather than the old rows.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.State;
import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.PicassoCache;

/**
 * J15: the trackers list, reached through the menu of the main screen, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackersFragmentTest {

    /**
     * Backend.fresh() runs before every test and before any sign-in; each test here then expects
     * the demo account to hold three trackers.
     */
    @Before
    public void setUp() {
        Backend.fresh();
    }

    /** Signs in and opens the trackers screen from the main screen's menu, with its windows ready. */
    public static TrackersFragment open(String login, String password) {
        // Signs in and hands the resulting main screen to the private overload, which does the
        // rest.
        return open(App.signIn(login, password));
    }

    /**
     * Takes an already signed-in main screen, so a test can change the server between sign-in and
     * the first list request. It waits for the menu button to exist, then taps the menu and its
     * trackers entry, settling after each tap so the fragment transactions have run.
     */
    private static TrackersFragment open(AfterAuthController main) {
        Backend.until(() -> main.findViewById(R.id.TrackingMenuBut) != null);
        main.findViewById(R.id.TrackingMenuBut).performClick();
        settle();
        main.findViewById(R.id.MenuTrackersBut).performClick();
        settle();
        // The screen is read from the AfterAuthFragmentCont container once the transaction has
        // run; the cast fails if anything else is shown there.
        TrackersFragment screen = (TrackersFragment) main.getSupportFragmentManager().findFragmentById(R.id.AfterAuthFragmentCont);
        // The adapter, the models, icons and icon-size pickers and the settings protocol each fill
        // from a separate reply. Waiting on all of them lets the editor tests open the editor
        // without waiting again.
        until(() -> screen.listAdapter != null && screen.fullTrackerView.fragmentModelsList.jsonArray != null
                && screen.fullTrackerView.fragmentIconList.jsonArray != null
                && screen.fullTrackerView.fragmentTrackerSettings.protocol != null
                && screen.fullTrackerView.fragmentIconSizeList.jsonArray != null);
        settle();
        return screen;
    }

    /** Runs the main looper, letting time pass for the app's delays and the layout. */
    public static void settle() {
        // Five steps of 100 ms advance the main looper by 500 ms in all, running every delayed
        // post due within that time before the checks.
        for (int i = 0; i < 5; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for the stand-in's reply, letting time pass on the main looper meanwhile. */
    public static void until(BooleanSupplier condition) {
        // Each poll first advances the looper by 50 ms, so the callbacks a reply posts to the main
        // thread get to run; without that step the condition would stay false.
        Backend.until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so the looper is
     * settled first; a row outside the visible area would still come back null.
     */
    public static View row(TrackersFragment screen, int position) {
        settle();
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the text of a TextView under root; the cast fails if the id belongs to another kind of
     * view.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int rows(TrackersFragment screen) {
        return screen.listAdapter.getItemCount();
    }

    /** Sends a request and waits until the list reply has replaced the rows. */
    private static void reload(TrackersFragment screen, Runnable action) {
        // The wait compares the array by identity, so it ends only when the adapter is given a new
        // array object; a reply that changed the old array in place would not end it.
        Object before = screen.listAdapter.jsonArray;
        action.run();
        until(() -> screen.listAdapter.jsonArray != before);
        settle();
    }

    @Test
    public void theMenuOpensTheUsersTrackersWithTheirModelsAndStatus() {
        TrackersFragment screen = open("demo", "demo123");

        // The demo account's three trackers are all on one page; row 0 shows name, model, phone,
        // fee and a status drawn in green.
        assertEquals(3, rows(screen));
        View van = row(screen, 0);
        assertEquals("Ford Transit", text(van, R.id.TrackerLineName));
        assertEquals("GT06", text(van, R.id.TrackerLineModel));
        assertEquals("+380631110001", text(van, R.id.TrackerLineNumber));
        assertEquals("60грн", text(van, R.id.TrackerLineFee));
        assertEquals("Движется", text(van, R.id.TrackerLineStatus));
        assertEquals(Color.parseColor("#008000"), ((TextView) van.findViewById(R.id.TrackerLineStatus)).getCurrentTextColor());
        assertEquals("Skoda Octavia", text(row(screen, 1), R.id.TrackerLineName));
        assertEquals("Страница 1 из 1", text(screen.rootView, R.id.TrackersPageTitle));
        // The models and icons went to the editor's pickers.
        assertEquals(State.MODELS.length, screen.fullTrackerView.fragmentModelsList.jsonArray.length());
        assertEquals(State.ICONS.size(), screen.fullTrackerView.fragmentIconList.jsonArray.length());
        // The activity's AfterAuthIndicatorCont must be hidden again once every reply has arrived.
        assertEquals(View.GONE, screen.getActivity().findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
    }

    @Test
    public void rowsShowWhoBlockedATrackerAndOfferHelpWhenItSendsNoData() {
        // The block is set to level 2 before the screen opens, so the very first list reply
        // already carries it for row 1.
        synchronized (Backend.server.state) {
            Backend.server.state.tracker("864000000000002").disableLvl = "2";
        }
        TrackersFragment screen = open("demo", "demo123");

        TextView blocked = row(screen, 1).findViewById(R.id.TrackerLineStatus);
        assertEquals("Заблокирован пользователем", blocked.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.red), blocked.getCurrentTextColor());
        // Row 0 has data, so its help button is hidden; row 2 has none, so its help button shows.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.TrackerLineHelpBut).getVisibility());
        assertEquals("Нет данных", text(row(screen, 2), R.id.TrackerLineStatus));
        assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.TrackerLineHelpBut).getVisibility());

        // Blocked since, the row that offered help shows the block and no help.
        synchronized (Backend.server.state) {
            Backend.server.state.tracker("864000000000003").disableLvl = "2";
        }
        SwipeRefreshLayout swipe = screen.rootView.findViewById(R.id.TrackersSwipeRefresh);
        // mListener is SwipeRefreshLayout's private listener, read by reflection; calling it runs
        // the same refresh a pull gesture would, without simulating touches.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        reload(screen, listener::onRefresh);
        assertEquals("Заблокирован пользователем", text(row(screen, 2), R.id.TrackerLineStatus));
        assertEquals(View.GONE, row(screen, 2).findViewById(R.id.TrackerLineHelpBut).getVisibility());
    }

    @Test
    public void theIconsComeIntoTheCacheWithTheList() {
        Picasso picasso = PicassoCache.getPicassoInstance(RuntimeEnvironment.getApplication());
        for (String name : State.ICONS) {
            // Dropping each icon's URL from the Picasso cache first means the later check passes
            // only if opening the list loaded the icons again.
            picasso.invalidate(GlobalVar.domain + "media/map_icons/" + name + ".png");
        }
        open("demo", "demo123");
        // cache is Picasso's private memory cache, read by reflection.
        Cache cache = ReflectionHelpers.getField(picasso, "cache");
        // Each key is the icon URL followed by a newline; the wait ends once every name in
        // State.ICONS has an entry.
        until(() -> State.ICONS.stream().allMatch(name -> cache.get(GlobalVar.domain + "media/map_icons/" + name + ".png\n") != null));
    }

    @Test
    public void pagesHoldFiftyTrackersAndTheButtonsStopAtBothEnds() {
        AfterAuthController main = App.signIn("demo", "demo123");
        // Adds 52 trackers owned by user 1 with distinct serial numbers, after sign-in but before
        // the list opens, so the list holds 3 + 52 = 55.
        synchronized (Backend.server.state) {
            for (int i = 0; i < 52; i++) {
                State.Tracker t = new State.Tracker();
                t.id = Backend.server.state.nextId();
                t.ownerId = 1;
                t.sn = "86500000000" + (1000 + i);
                t.name = "Van " + i;
                Backend.server.state.trackers.add(t);
            }
        }
        TrackersFragment screen = open(main);
        View back = screen.rootView.findViewById(R.id.TrackersBackPageBut);
        View next = screen.rootView.findViewById(R.id.TrackersNextPageBut);

        // Page 1 holds 50 rows: the three demo trackers, then Van 0 to Van 46. On the first page
        // the back button is not clickable.
        assertEquals(50, rows(screen));
        assertEquals("Страница 1 из 2", text(screen.rootView, R.id.TrackersPageTitle));
        assertFalse(back.isClickable());
        assertTrue(next.isClickable());

        reload(screen, next::performClick);
        // Page 2 holds the remaining 55 - 50 = 5 rows, Van 47 to Van 51, and the next button stops
        // being clickable.
        assertEquals(5, rows(screen));
        assertEquals("Van 47", text(row(screen, 0), R.id.TrackerLineName));
        assertEquals("Страница 2 из 2", text(screen.rootView, R.id.TrackersPageTitle));
        assertTrue(back.isClickable());
        assertFalse(next.isClickable());

        // Going back requests page 1 again and shows the full 50 rows.
        reload(screen, back::performClick);
        assertEquals(50, rows(screen));
        assertEquals("Страница 1 из 2", text(screen.rootView, R.id.TrackersPageTitle));
    }

    @Test
    public void theFilterSearchesByTextAndSaysWhenNothingIsFound() {
        TrackersFragment screen = open("demo", "demo123");
        screen.rootView.findViewById(R.id.TrackersFilterBut).performClick();
        settle();
        assertFalse(screen.fragmentTrackerFilter.isHidden());
        EditText field = screen.fragmentTrackerFilter.rootView.findViewById(R.id.TrackersFilterEditText);

        // The lower-case text "skoda" still matches "Skoda Octavia" as one row, and confirming
        // also hides the filter window.
        field.setText("skoda");
        reload(screen, () -> screen.fragmentTrackerFilter.rootView.findViewById(R.id.TrackersFilterConfirm).performClick());
        assertTrue(screen.fragmentTrackerFilter.isHidden());
        assertEquals(1, rows(screen));
        assertEquals("Skoda Octavia", text(row(screen, 0), R.id.TrackerLineName));
        // What was typed but not confirmed is gone when the filter opens again.
        field.setText("transit");
        screen.fragmentTrackerFilter.rootView.findViewById(R.id.TrackersFilterClose).performClick();
        screen.rootView.findViewById(R.id.TrackersFilterBut).performClick();
        settle();
        assertEquals("skoda", field.getText().toString());

        // A text that matches nothing leaves zero rows and shows the nothing-found toast.
        field.setText("tractor");
        reload(screen, () -> screen.fragmentTrackerFilter.rootView.findViewById(R.id.TrackersFilterConfirm).performClick());
        assertEquals(0, rows(screen));
        assertEquals("По этим параметрам ничего не найдено", ShadowToast.getTextOfLatestToast());

        // Confirming an empty text drops the filter and brings all three rows back.
        field.setText("");
        reload(screen, () -> screen.fragmentTrackerFilter.rootView.findViewById(R.id.TrackersFilterConfirm).performClick());
        assertEquals(3, rows(screen));
    }

    @Test
    public void swipeToRefreshShowsWhatTheStandInNowHolds() {
        TrackersFragment screen = open("demo", "demo123");
        // The rename happens after the list loaded, so only the refresh can bring it onto the
        // screen.
        synchronized (Backend.server.state) {
            Backend.server.state.tracker("864000000000001").name = "Ford Transit 2";
        }
        SwipeRefreshLayout swipe = screen.rootView.findViewById(R.id.TrackersSwipeRefresh);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");

        // Turning the spinner on first imitates a pull, so the check after the reply shows that
        // the screen turns it off itself.
        swipe.setRefreshing(true);
        reload(screen, listener::onRefresh);

        assertEquals("Ford Transit 2", text(row(screen, 0), R.id.TrackerLineName));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aServerOutOfReachEndsTheRefreshAndSaysSo() {
        TrackersFragment screen = open("demo", "demo123");
        SwipeRefreshLayout swipe = screen.rootView.findViewById(R.id.TrackersSwipeRefresh);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        // The server is made unreachable only after the list loaded, so just the refresh meets it;
        // the toast is reset so the wait below sees only a new toast.
        Backend.unreachable();
        ShadowToast.reset();
        swipe.setRefreshing(true);
        listener.onRefresh();
        // No list reply comes here, so reload cannot be used and the wait is on the toast instead.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        settle();

        // The failure shows texnicalError, stops the spinner and hides the indicator.
        assertEquals(screen.getString(R.string.texnicalError), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, screen.getActivity().findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
    }

    @Test
    public void theScreenLeftWhileOfflineStopsTryingToLoad() {
        // The opening steps are done by hand because open would wait for replies that never come
        // while offline.
        AfterAuthController main = App.signIn("demo", "demo123");
        Backend.until(() -> main.findViewById(R.id.TrackingMenuBut) != null);
        main.findViewById(R.id.TrackingMenuBut).performClick();
        settle();
        // The network goes off after the menu has opened but before the trackers entry is tapped,
        // so the screen's first load meets no connection.
        App.network(main, false);
        ShadowToast.reset();
        main.findViewById(R.id.MenuTrackersBut).performClick();
        settle();
        // main.current holds the screen that the menu tap showed; it is kept so the test can check
        // it after leaving it.
        TrackersFragment screen = (TrackersFragment) main.current;
        assertEquals(main.getString(R.string.notAccessToInternet), ShadowToast.getTextOfLatestToast());
        // The screen's own menu button reopens the menu, and the tracking entry then replaces the
        // trackers screen.
        screen.rootView.findViewById(R.id.TrackersMenuBut).performClick();
        settle();
        main.findViewById(R.id.MenuTrackingBut).performClick();
        // The retry due 3 s later finds the screen gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the five seconds the screen is no longer added to an activity.
        assertFalse(screen.isAdded());
        // Turns the network back on before the test ends.
        App.network(main, true);
    }
}
