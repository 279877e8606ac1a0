/*
 * Robolectric tests of the payment-history window inside the blocked-account window on the
 * tracking map. The first test marks demo as blocked and signs in. It switches from the history
 * screen back to tracking while holding the server state's lock, so the page buttons are read
 * before any page has arrived. It then checks paging once the reply comes, opens the details of
 * two rows, and makes the server unreachable to check the error toast and the hidden busy overlay.
 * The second test turns the network off, opens the window, leaves the map for the history screen,
 * and lets five seconds of main-looper time pass. Both tests move between screens through menu().
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.historyPayments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.MapHistoryFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.MapTrackingFragment;

/** The blocked window's payment history: its page buttons and its requests. */
@RunWith(RobolectricTestRunner.class)
public class TrackingHistoryPaymentsFragmentTest {

    @Test
    public void theWindowWaitsForItsFirstPageOpensEachRowAndSaysWhenAPageFails() {
        Backend.fresh();
        // The server state is read and written under its own lock, here and in every test below.
        synchronized (Backend.server.state) {
            Backend.server.state.account("demo").blocked = true;
        }
        AfterAuthController c = App.signIn("demo", "demo123");
        Backend.until(Backend::answered);
        menu(c, R.id.MenuHistoryBut);
        // The map comes back with its windows made anew, while the server holds its first reply.
        MapTrackingFragment map;
        TrackingHistoryPaymentsFragment history;
        // Both page buttons are checked while the lock is held, so at this point no page is known
        // and neither button may take a tap.
        synchronized (Backend.server.state) {
            menu(c, R.id.MenuTrackingBut);
            map = (MapTrackingFragment) c.current;
            history = map.youAreBlocked.historyPaymentsFragment;
            Backend.until(() -> history.getView() != null);
            assertFalse(history.getView().findViewById(R.id.ProfileHistoryBackPageBut).isClickable());
            assertFalse(history.getView().findViewById(R.id.ProfileHistoryNextPageBut).isClickable());
        }
        View window = history.getView();
        // The demo account's payments fill two pages. Once the first reply lands, the title reads
        // page 1 of 2 from the app's strings, and only Next is clickable.
        String first = map.getString(R.string.page) + " 1 " + map.getString(R.string.of) + " 2";
        Backend.until(() -> first.equals(((TextView) window.findViewById(R.id.ProfileHistoryPageTitle)).getText().toString())
                && Backend.answered());
        assertFalse(window.findViewById(R.id.ProfileHistoryBackPageBut).isClickable());
        assertTrue(window.findViewById(R.id.ProfileHistoryNextPageBut).isClickable());

        // Each row's details open, also after the first ones were closed with Done.
        map.youAreBlocked.getView().findViewById(R.id.HistoryPaymentsBut).performClick();
        RecyclerView rows = window.findViewById(R.id.ProfileHistoryRecycle);
        // The window must be visible and hold at least two rows, because the loop below taps rows
        // 0 and 1 by index.
        Backend.until(() -> history.isVisible() && rows.getChildCount() > 1);
        for (int row = 0; row < 2; row++) {
            rows.getChildAt(row).performClick();
            assertTrue(history.dialogHistoryRow.isShowing());
            // Each dialog is closed with its positive button before the next row is tapped, so the
            // second tap checks that details open again after a dismissal.
            history.dialogHistoryRow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Backend.until(() -> true);
        }

        // Every request fails from here on, so tapping Next must end with the technical-error
        // toast.
        Backend.unreachable();
        window.findViewById(R.id.ProfileHistoryNextPageBut).performClick();
        String error = map.getString(R.string.texnicalError);
        Backend.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // 400 ms of main-looper time pass before the busy overlay's visibility is read, so the
        // check sees it after it has been hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, map.getActivity().findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
    }

    @Test
    public void offlineRetriesEndWhenTheMapScreenIsLeft() {
        Backend.fresh();
        AfterAuthController c = App.signIn("demo", "demo123");
        // Trackers are shown and the network is switched off before the history window is first
        // created, so its first request runs with no connection.
        App.trackersShown(c);
        App.network(c, false);
        menu(c, R.id.MenuHistoryBut);
        Backend.until(() -> c.current instanceof MapHistoryFragment && c.current.getView() != null);
        menu(c, R.id.MenuTrackingBut);
        MapTrackingFragment map = (MapTrackingFragment) c.current;
        Backend.until(() -> map.youAreBlocked.historyPaymentsFragment.getView() != null);
        menu(c, R.id.MenuHistoryBut);
        // The wait ends only once the map has been replaced and the history window is no longer
        // added.
        Backend.until(() -> c.current instanceof MapHistoryFragment && !map.youAreBlocked.historyPaymentsFragment.isAdded());

        // Five seconds of main-looper time let any retry scheduled after the window was removed
        // run. The test passes only if none of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * The history and tracking screens each have their own menu button, so the button is picked by
     * the current screen. The helper then waits for the menu to show, taps the item and waits for
     * the new screen's view.
     */
    private static void menu(AfterAuthController c, int item) {
        c.findViewById(c.current instanceof MapHistoryFragment ? R.id.HistoryMenuBut : R.id.TrackingMenuBut).performClick();
        Backend.until(() -> !c.menu.isHidden());
        c.findViewById(item).performClick();
        Backend.until(() -> c.current.getView() != null);
    }
}
