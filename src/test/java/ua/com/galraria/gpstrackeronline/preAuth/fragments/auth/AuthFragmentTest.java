/*
 * Tests the sign-in fragment. Each test launches the app, waits for the sign-in button, fills the
 * login and password fields and clicks. It then checks the result: the stored session and login in
 * the "GPSOnline" store, the toast shown, the browser intent, or that the button is enabled again.
 * Backend controls what the server answers, including being out of reach.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

/**
 * J1: signing in on the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The sign-in button's appearance marks that the sign-in fragment is shown and ready for
     * input.
     */
    private static PreAuthController signInScreen() {
        PreAuthController screen = App.launch();
        Backend.until(() -> screen.findViewById(R.id.AuthEnterBut) != null);
        return screen;
    }

    /**
     * Sets both fields and clicks without waiting; each test waits for the effect it expects.
     */
    private static void enter(PreAuthController screen, String login, String password) {
        ((EditText) screen.findViewById(R.id.AuthLoginField)).setText(login);
        ((EditText) screen.findViewById(R.id.AuthPassField)).setText(password);
        screen.findViewById(R.id.AuthEnterBut).performClick();
    }

    private String stored(String key) {
        return context.getSharedPreferences("GPSOnline", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void seededAccountSignsInStoresTheSessionAndOpensTheMainScreen() {
        Backend.fresh();
        // App.signIn returns the main screen's controller, so a non-null result means sign-in led
        // there.
        AfterAuthController main = App.signIn("demo", "demo123");

        assertNotNull(main);
        synchronized (Backend.server.state) {
            // The locally stored token must be the one the server issued to demo, read under the
            // state lock.
            assertEquals(Backend.server.state.account("demo").token(), stored("token"));
        }
        assertEquals("demo", stored("user_login"));
    }

    @Test
    public void passwordButtonShowsAndHidesThePassword() {
        Backend.fresh();
        PreAuthController screen = signInScreen();
        EditText password = screen.findViewById(R.id.AuthPassField);

        // The first click shows the password as plain text; the second puts back the password
        // variation.
        screen.findViewById(R.id.AuthPassButton).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        screen.findViewById(R.id.AuthPassButton).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void goToSiteOpensTheBrowserAtTheDomain() {
        Backend.fresh();
        PreAuthController screen = signInScreen();

        screen.findViewById(R.id.AuthGoToSite).performClick();

        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is opened at GlobalVar.domain itself, parsed as a Uri.
        assertEquals(Uri.parse(GlobalVar.domain), browser.getData());
    }

    @Test
    public void anEmptyFieldShowsFillFieldsAndSendsNothing() {
        Backend.fresh();
        PreAuthController screen = signInScreen();

        // Both fields are required, so an empty password alone must stop the request.
        enter(screen, "demo", "");
        // The condition is always true; the call only gives the click's handling a turn before the
        // toast is read.
        Backend.until(() -> true);

        assertEquals(context.getString(R.string.fillFields), ShadowToast.getTextOfLatestToast());
        synchronized (Backend.server.state) {
            // The demo account still has no token, showing that no sign-in reached the server.
            assertNull(Backend.server.state.account("demo").token());
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        Backend.fresh();
        PreAuthController screen = signInScreen();

        enter(screen, "demo", "demo124");
        // The toast text is the server's own message, so the wait compares it with the exact
        // string.
        Backend.until(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));

        assertNull(shadowOf(screen).getNextStartedActivity());
        // still on sign-in, with the form enabled again for another try
        assertTrue(screen.findViewById(R.id.AuthEnterBut).isEnabled());
    }

    @Test
    public void aServerOutOfReachShowsTheErrorAndFreesTheForm() {
        Backend.fresh();
        PreAuthController screen = signInScreen();

        // The server is made unreachable only after the screen is up, so only the click's request
        // fails.
        Backend.unreachable();
        enter(screen, "demo", "demo123");
        Backend.until(() -> context.getString(R.string.texnicalError).equals(ShadowToast.getTextOfLatestToast()));

        // After the error the button is enabled again, so the user can retry.
        assertTrue(screen.findViewById(R.id.AuthEnterBut).isEnabled());
    }
}
