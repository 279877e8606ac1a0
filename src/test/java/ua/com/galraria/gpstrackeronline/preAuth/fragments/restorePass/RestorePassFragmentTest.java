/*
 * Tests restoring a password in three steps: a login, the code the server sends for it, then a new
 * password typed twice. Success returns to sign-in with a notice, and only the new password then
 * signs in. Codes are read from Backend.server.state by login. The out-of-reach test replaces the
 * server between steps.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.restorePass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

/**
 * J3: restoring the password: login, code and a new password, then signing in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePassFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each view is waited for, since the restore and confirm fragments appear after queued work
     * runs.
     */
    private static <T extends View> T view(PreAuthController screen, int id) {
        Backend.until(() -> screen.findViewById(id) != null);
        return screen.findViewById(id);
    }

    /** Opens the restore screen from sign-in and asks a code for the login. */
    private static PreAuthController askCode(String login) {
        PreAuthController screen = App.launch();
        view(screen, R.id.AuthRestorePassBut).performClick();
        ((EditText) view(screen, R.id.RestorePassLoginField)).setText(login);
        screen.findViewById(R.id.RestorePassConfirmBut).performClick();
        return screen;
    }

    /**
     * Writes the same password into both fields, so a mismatch is never what fails here.
     */
    private static void confirm(PreAuthController screen, String code, String password) {
        ((EditText) view(screen, R.id.ConfirmRestoreCodeField)).setText(code);
        ((EditText) screen.findViewById(R.id.ConfirmRestoreNewPassField)).setText(password);
        ((EditText) screen.findViewById(R.id.ConfirmRestoreConfPassField)).setText(password);
        screen.findViewById(R.id.ConfirmRestoreConfirmBut).performClick();
    }

    /** Signs in on a fresh launch and gives the toast shown, or null when the main screen opened. */
    private static String signIn(String login, String password) {
        // Each call launches anew, so the sign-in form starts empty.
        PreAuthController screen = App.launch();
        ((EditText) view(screen, R.id.AuthLoginField)).setText(login);
        ((EditText) screen.findViewById(R.id.AuthPassField)).setText(password);
        // Clearing the toast keeps an earlier message from being taken as this attempt's result.
        ShadowToast.reset();
        // Each getNextStartedActivity call removes one entry, so the empty loop drains the list
        // and the wait below sees only this attempt's activity.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // the host's list of started activities is one for all; start from an empty one
        }
        screen.findViewById(R.id.AuthEnterBut).performClick();
        // Either a toast (refused) or a started activity (signed in) ends the wait; the toast is
        // null only in the second case.
        Backend.until(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(screen).peekNextStartedActivity() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theCodeSetsANewPasswordThatSignsInInsteadOfTheOld() {
        Backend.fresh();
        PreAuthController screen = askCode("demo");
        view(screen, R.id.ConfirmRestoreCodeField);
        // The code is looked up by the login "demo" it was asked for.
        confirm(screen, Backend.server.state.lastCode("demo"), "newpass1");

        // Success returns to sign-in with the passIsUpdated notice.
        view(screen, R.id.AuthEnterBut);
        assertEquals(context.getString(R.string.passIsUpdated), ShadowToast.getTextOfLatestToast());
        // The old password is now refused with the server's message and the new one opens the main
        // screen.
        assertEquals("Wrong password", signIn("demo", "demo123"));
        assertNull(signIn("demo", "newpass1"));
    }

    @Test
    public void anEmptyLoginShowsFillFields() {
        Backend.fresh();
        // An empty login stops the request before a code is sent.
        PreAuthController screen = askCode("");
        // The condition is always true; the call only lets the click's handling run before the
        // toast is read.
        Backend.until(() -> true);

        assertEquals(context.getString(R.string.fillFields), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.findViewById(R.id.RestorePassLoginField));
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() {
        Backend.fresh();
        PreAuthController screen = askCode("demo");
        confirm(screen, "0000", "newpass1");
        Backend.until(() -> "Wrong or expired code".equals(ShadowToast.getTextOfLatestToast()));

        assertNotNull(screen.findViewById(R.id.ConfirmRestoreCodeField));
        synchronized (Backend.server.state) {
            // A refused code leaves the seeded password unchanged, read under the state lock.
            assertEquals("demo123", Backend.server.state.account("demo").password);
        }
    }

    @Test
    public void aServerOutOfReachShowsTheErrorAtEachStepAndTheStepCanBeTakenAgain() {
        Backend.fresh();
        PreAuthController screen = App.launch();
        view(screen, R.id.AuthRestorePassBut).performClick();
        ((EditText) view(screen, R.id.RestorePassLoginField)).setText("demo");
        // The first step fails with the server out of reach, and its button is enabled again.
        Backend.unreachable();
        screen.findViewById(R.id.RestorePassConfirmBut).performClick();
        Backend.until(() -> context.getString(R.string.texnicalError).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.RestorePassConfirmBut).isEnabled());

        // A new server and a cleared toast let the same click send the code and open the confirm
        // screen.
        Backend.fresh();
        ShadowToast.reset();
        screen.findViewById(R.id.RestorePassConfirmBut).performClick();
        view(screen, R.id.ConfirmRestoreCodeField);
        // Now the confirm step fails the same way and its button is enabled again.
        Backend.unreachable();
        confirm(screen, Backend.server.state.lastCode("demo"), "newpass1");
        Backend.until(() -> context.getString(R.string.texnicalError).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.ConfirmRestoreConfirmBut).isEnabled());
    }

    @Test
    public void theCodeIsConfirmedForTheLoginItWasSentForThoughTheFieldChangedMeanwhile() {
        Backend.fresh();
        PreAuthController screen;
        // The code request for "demo" is sent while the state lock is held; the user backs out and
        // types another login before the server answers.
        synchronized (Backend.server.state) {
            screen = askCode("demo");
            screen.onBackPressed();
            view(screen, R.id.AuthRestorePassBut).performClick();
            ((EditText) view(screen, R.id.RestorePassLoginField)).setText("driver");
        }

        view(screen, R.id.ConfirmRestoreCodeField);
        // The code asked for "demo" must update that account's password, whatever the login field
        // now holds.
        confirm(screen, Backend.server.state.lastCode("demo"), "newpass1");
        Backend.until(() -> context.getString(R.string.passIsUpdated).equals(ShadowToast.getTextOfLatestToast()));
    }
}
