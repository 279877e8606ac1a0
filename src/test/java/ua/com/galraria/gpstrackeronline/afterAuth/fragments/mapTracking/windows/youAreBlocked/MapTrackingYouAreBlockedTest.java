/*
 * Robolectric tests of the windows shown over the tracking map to an account that is blocked or in
 * debt. They cover paying through the browser, the payment history, a help-desk request, failures
 * while the server is unreachable, and the change-user dialog. Each test starts from
 * Backend.fresh(), signs in as the account whose state it needs and waits for the matching window.
 * browser() waits for a VIEW intent and takes it, failed() checks the error toast and the hidden
 * overlay, and page() builds the expected page title from the app's strings.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.youAreBlocked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import java.time.Duration;

import server.State;
import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.MapTrackingFragment;

@RunWith(RobolectricTestRunner.class)
public class MapTrackingYouAreBlockedTest {

    @Test
    public void aBlockedUserPaysThroughTheBrowser() {
        Backend.fresh();
        MapTrackingFragment map = (MapTrackingFragment) App.signIn("blocked", "block123").current;
        Backend.until(() -> map.youAreBlocked.isVisible());
        map.youAreBlocked.getView().findViewById(R.id.TrackingBlockAddBalBut).performClick();
        // Paying creates a payment order on the server. The last payment added is that order, and
        // the browser page carries its id.
        Intent page = browser(map);
        State.Payment order;
        synchronized (Backend.server.state) {
            order = Backend.server.state.payments.get(Backend.server.state.payments.size() - 1);
            assertEquals("-420.00", Backend.server.state.account("blocked").balance);
        }
        assertEquals(Backend.server.url() + "?loc=pay&order=" + order.id, page.getDataString());
        // 42000 is the balance -420.00 times 100 with the sign dropped. The new order starts with
        // status "wait".
        assertEquals(42000, order.amount);
        assertEquals("wait", order.status);
    }

    @Test
    public void theDebtWindowPaysTheDebt() {
        Backend.fresh();
        MapTrackingFragment map = (MapTrackingFragment) App.signIn("debtor", "debt123").current;
        Backend.until(() -> map.youHaveDebt.isVisible());
        map.youHaveDebt.getView().findViewById(R.id.TrackingDebtAddBalBut).performClick();
        Intent page = browser(map);
        synchronized (Backend.server.state) {
            State.Payment order = Backend.server.state.payments.get(Backend.server.state.payments.size() - 1);
            assertEquals(Backend.server.url() + "?loc=pay&order=" + order.id, page.getDataString());
            assertEquals(3550, order.amount);
        }
    }

    @Test
    public void thePaymentHistoryListsTheStandInsPaymentsPageByPage() {
        Backend.fresh();
        synchronized (Backend.server.state) {
            Backend.server.state.account("demo").blocked = true;
        }
        MapTrackingFragment map = (MapTrackingFragment) App.signIn("demo", "demo123").current;
        Backend.until(() -> map.youAreBlocked.isVisible());
        map.youAreBlocked.getView().findViewById(R.id.HistoryPaymentsBut).performClick();
        Backend.until(() -> map.youAreBlocked.historyPaymentsFragment.isVisible());
        View window = map.youAreBlocked.historyPaymentsFragment.getView();
        RecyclerView rows = window.findViewById(R.id.ProfileHistoryRecycle);
        Backend.until(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        State.Payment newest;
        synchronized (Backend.server.state) {
            // The newest payment with ownerId 1 must be the first row, so the list runs newest
            // first.
            newest = Backend.server.state.payments.stream().filter(p -> p.ownerId == 1)
                    .max((a, b) -> a.date.compareTo(b.date)).get();
        }
        // The payments fill 10 rows on the first page and 3 on the second, which gives the title
        // "1 of 2".
        assertEquals(10, rows.getAdapter().getItemCount());
        assertEquals(newest.date.toLocalDate().toString(), text(rows.getChildAt(0), R.id.ProfileHistoryLineTitle));
        assertEquals("Сумма: -185", text(rows.getChildAt(0), R.id.ProfileHistoryLineSum));
        assertEquals(page(map, 1, 2), text(window, R.id.ProfileHistoryPageTitle));

        rows.getChildAt(0).performClick();
        // Tapping a row opens a details dialog whose title is the payment's description.
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(details.isShowing());
        assertEquals(newest.description, shadowOf(details).getTitle().toString());
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        window.findViewById(R.id.ProfileHistoryNextPageBut).performClick();
        Backend.until(() -> page(map, 2, 2).equals(text(window, R.id.ProfileHistoryPageTitle)));
        assertEquals(3, rows.getAdapter().getItemCount());
        // On the last page Next no longer takes taps.
        assertFalse(window.findViewById(R.id.ProfileHistoryNextPageBut).isClickable());

        // Back on the first page the busy overlay is gone, and the window takes taps again.
        window.findViewById(R.id.ProfileHistoryBackPageBut).performClick();
        Backend.until(() -> page(map, 1, 2).equals(text(window, R.id.ProfileHistoryPageTitle)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, map.getActivity().findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
        // Close hides the history window rather than removing it.
        window.findViewById(R.id.ProfileHistoryClose).performClick();
        Backend.until(() -> map.youAreBlocked.historyPaymentsFragment.isHidden());
    }

    @Test
    public void aHelpRequestReachesTheStandIn() {
        Backend.fresh();
        MapTrackingFragment map = (MapTrackingFragment) App.signIn("blocked", "block123").current;
        Backend.until(() -> map.youAreBlocked.isVisible());
        map.youAreBlocked.getView().findViewById(R.id.HelpDeskBut).performClick();
        Backend.until(() -> map.youAreBlocked.sendHelpFragment.isVisible());
        View window = map.youAreBlocked.sendHelpFragment.getView();

        // Confirming with an empty field is refused by the app with the fillFields toast, before
        // any request is sent.
        window.findViewById(R.id.ProfileSendHelpConfirm).performClick();
        assertEquals(map.getString(R.string.fillFields), ShadowToast.getTextOfLatestToast());

        ((EditText) window.findViewById(R.id.ProfileSendHelpField)).setText("Please unblock my truck");
        window.findViewById(R.id.ProfileSendHelpConfirm).performClick();
        Backend.until(() -> map.youAreBlocked.sendHelpFragment.isHidden());
        assertEquals(map.getString(R.string.helpSended), ShadowToast.getTextOfLatestToast());
        synchronized (Backend.server.state) {
            assertEquals(1, Backend.server.state.helpRequests.size());
            State.HelpRequest request = Backend.server.state.helpRequests.get(0);
            assertEquals("blocked", request.login);
            // The server records the login, the platform "Android" and the text exactly as typed.
            assertEquals("Android", request.platform);
            assertEquals("Please unblock my truck", request.text);
        }
    }

    @Test
    public void aRequestThatCannotReachTheServerEndsTheBusyOverlayWithAMessage() {
        Backend.fresh();
        MapTrackingFragment map = (MapTrackingFragment) App.signIn("blocked", "block123").current;
        // Backend.answered() is awaited before going offline, so the failure below comes from the
        // help request and not from a request made at sign-in.
        Backend.until(() -> map.youAreBlocked.isVisible() && Backend.answered());
        Backend.unreachable();
        map.youAreBlocked.getView().findViewById(R.id.HelpDeskBut).performClick();
        Backend.until(() -> map.youAreBlocked.sendHelpFragment.isVisible());
        View window = map.youAreBlocked.sendHelpFragment.getView();
        ((EditText) window.findViewById(R.id.ProfileSendHelpField)).setText("Please unblock my truck");
        window.findViewById(R.id.ProfileSendHelpConfirm).performClick();
        failed(map);
        // After the failure the help window stays open.
        assertTrue(map.youAreBlocked.sendHelpFragment.isVisible());

        // The pay button fails the same way while the server cannot be reached.
        map.youAreBlocked.getView().findViewById(R.id.TrackingBlockAddBalBut).performClick();
        failed(map);
    }

    @Test
    public void aDebtPaymentThatCannotReachTheServerSaysSo() {
        Backend.fresh();
        MapTrackingFragment debtor = (MapTrackingFragment) App.signIn("debtor", "debt123").current;
        Backend.until(() -> debtor.youHaveDebt.isVisible() && Backend.answered());
        Backend.unreachable();
        debtor.youHaveDebt.getView().findViewById(R.id.TrackingDebtAddBalBut).performClick();
        failed(debtor);
    }

    @Test
    public void theChangeUserDialogOpensAgainAfterNo() {
        Backend.fresh();
        MapTrackingFragment map = (MapTrackingFragment) App.signIn("blocked", "block123").current;
        Backend.until(() -> map.youAreBlocked.isVisible());
        // The loop runs twice: after No dismisses exitDialog, the same button must show it again.
        for (int i = 0; i < 2; i++) {
            map.youAreBlocked.getView().findViewById(R.id.ChangeUserBut).performClick();
            AlertDialog dialog = map.youAreBlocked.exitDialog;
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Backend.until(() -> true);
            assertFalse(dialog.isShowing());
        }
    }

    /** The technical-error message was shown and the busy overlay is gone. */
    private static void failed(MapTrackingFragment map) {
        String error = map.getString(R.string.texnicalError);
        Backend.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, map.getActivity().findViewById(R.id.AfterAuthIndicatorCont).getVisibility());
    }

    /** The page that the app asked the browser to open. */
    private static Intent browser(MapTrackingFragment map) {
        // peekNextStartedActivity leaves the intent in place, so the wait consumes nothing. An
        // intent is taken only once it is a VIEW intent.
        Backend.until(() -> {
            Intent next = shadowOf(map.getActivity()).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        return shadowOf(map.getActivity()).getNextStartedActivity();
    }

    private static String page(MapTrackingFragment map, int page, int of) {
        return map.getString(R.string.page) + " " + page + " " + map.getString(R.string.of) + " " + of;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
