/*
 * Drives the signed-in main screen under Robolectric to check the side menu and its balance field.
 * The first test walks the SCREENS table in order. Each pass opens the menu from the previous
 * screen's own menu button and chooses the next row. It then checks which fragment became current,
 * which row is highlighted and how Back reacts. The other two tests sign in as different accounts
 * and read the balance text, its colour and the page it opens. Every test starts with
 * Backend.fresh() and App.signIn, and the tap and requestsOut helpers let a test wait for the
 * app's pending work.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.menuFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.MapHistoryFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.MapTrackingFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.NotificationsFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.ProfileFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.TrackersFragment;
import ua.com.galraria.gpstrackeronline.global.my_api;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    /** Menu row, its text, the screen it opens and that screen's own menu button. */
    private static final Object[][] SCREENS = {
            {R.id.MenuHistoryBut, R.id.MenuHistoryText, MapHistoryFragment.class, R.id.HistoryMenuBut},
            {R.id.MenuNotificationBut, R.id.MenuNotificationText, NotificationsFragment.class, R.id.NotificationMenuBut},
            {R.id.MenuProfileBut, R.id.MenuProfileText, ProfileFragment.class, R.id.ProfileMenuBut},
            {R.id.MenuTrackersBut, R.id.MenuTrackersText, TrackersFragment.class, R.id.TrackersMenuBut},
            {R.id.MenuNoteBut, R.id.MenuNoteText, NotesFragment.class, R.id.NotesMenuBut},
            {R.id.MenuTrackingBut, R.id.MenuTrackingText, MapTrackingFragment.class, R.id.TrackingMenuBut},
    };

    @Test
    public void menuOpensOverEveryScreenAndSwitchesAmongThem() {
        Backend.fresh();
        AfterAuthController c = App.signIn("demo", "demo123");
        // The walk starts from the tracking map's menu button; each later pass leaves through the
        // menu button of the screen it just opened, column 3 of that row.
        int menuButton = R.id.TrackingMenuBut;
        for (Object[] screen : SCREENS) {
            tap(c, menuButton);
            assertFalse(c.menu.isHidden());
            tap(c, (Integer) screen[0]);
            assertTrue(c.menu.isHidden());
            // screen[2] is the fragment class the row should open, and c.current is the fragment
            // now shown.
            assertEquals(screen[2], c.current.getClass());
            // The screen has loaded when its busy overlay, which takes every tap meanwhile, is gone
            // and no reply is still due.
            View busy = c.findViewById(R.id.AfterAuthIndicatorCont);
            Backend.until(() -> {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                return busy.getVisibility() == View.GONE && requestsOut() == 0;
            });
            // Finding the column 3 button inside the new fragment's view shows that its layout,
            // not the previous screen's, is in place.
            assertNotNull(c.current.getView().findViewById((Integer) screen[3]));
            // Only the chosen row's text may be white; every other row, including rows chosen on
            // earlier passes, must be black again, so a highlight left behind fails here.
            for (Object[] row : SCREENS) {
                int colour = ((TextView) c.menu.getView().findViewById((Integer) row[1])).getCurrentTextColor();
                assertEquals(row == screen ? Color.WHITE : Color.BLACK, colour);
            }
            // The chosen row's background must also be a ColorDrawable in R.color.mainColor.
            assertEquals(c.getResources().getColor(R.color.mainColor),
                    ((ColorDrawable) c.menu.getView().findViewById((Integer) screen[0]).getBackground()).getColor());
            // With no window open on the screen, Back asks for a second press to exit.
            ShadowToast.reset();
            c.onBackPressed();
            assertEquals(c.getString(R.string.doubleClickToExit), ShadowToast.getTextOfLatestToast());
            // The 2100 ms idle separates this Back press from the one on the next pass, which
            // again expects the toast rather than acting as a second press.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
            menuButton = (Integer) screen[3];
        }
    }

    @Test
    public void balanceShowsTheUsersSettingsAndOpensTheAccountPage() {
        Backend.fresh();
        AfterAuthController c = App.signIn("demo", "demo123");
        // The balance field is read from the user settings, so the menu is opened only once those
        // settings hold user_balance.
        Backend.until(() -> c.getUserSetting().has("user_balance"));
        tap(c, R.id.TrackingMenuBut);
        TextView balance = c.menu.getView().findViewById(R.id.menuBalanceField);
        // The demo account's balance shows with two decimals and the R.string.uah unit in green
        // (#008805); the debtor test expects red for a negative one.
        assertEquals("150.00 " + c.getString(R.string.uah), balance.getText().toString());
        assertEquals(Color.parseColor("#008805"), balance.getCurrentTextColor());

        balance.performClick();
        Intent page = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String token;
        // The token is read under the server state's lock, the same lock the tests take whenever
        // they touch that state.
        synchronized (Backend.server.state) {
            token = Backend.server.state.account("demo").token();
        }
        // The page opened is the server URL with loc=user_auth_token and the account's current
        // token as its query.
        assertEquals(Backend.server.url() + "?loc=user_auth_token&token=" + token, page.getDataString());
    }

    @Test
    public void aDebtIsShownInRed() {
        Backend.fresh();
        AfterAuthController c = App.signIn("debtor", "debt123");
        Backend.until(() -> c.getUserSetting().has("user_balance"));
        tap(c, R.id.TrackingMenuBut);
        TextView balance = c.menu.getView().findViewById(R.id.menuBalanceField);
        // The negative balance keeps its minus sign and two decimals.
        assertEquals("-35.50 " + c.getString(R.string.uah), balance.getText().toString());
        assertEquals(Color.parseColor("#eb5757"), balance.getCurrentTextColor());
    }

    /** The app's requests still waiting for their reply. */
    private static int requestsOut() {
        try {
            // Reads my_api's private static queue and the Volley RequestQueue's mCurrentRequests
            // set, which holds requests added but not yet finished; the size is taken under the
            // set's own lock, the one Volley takes when it adds and finishes requests.
            Field queue = my_api.class.getDeclaredField("queue");
            queue.setAccessible(true);
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> out = (Set<?>) current.get(queue.get(null));
            synchronized (out) {
                return out.size();
            }
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion instead of surfacing a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static void tap(AfterAuthController c, int id) {
        c.findViewById(id).performClick();
        // The condition holds at once, so the tap returns after a single Backend.until call
        // following the click.
        Backend.until(() -> true);
    }
}
