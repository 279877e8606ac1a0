/*
 * Tests the screens shown before sign-in, driven through App.launch and the test Backend. They
 * cover a plain launch, a stored session token, and credentials left by an older version in the
 * "psTrackerPrefs" store as an MD5 of the password. They also cover Back across the sign-in,
 * registration and restore screens, and the double-Back exit. The app's store "GPSOnline" and
 * Backend.server.state are the shared state the tests read. Each test calls Backend.fresh() first,
 * and the server state is read only while holding its lock.
 */
package ua.com.galraria.gpstrackeronline.preAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.MainActivity;
import wpmask.WPmask;

/**
 * J21 start, J4 re-login of an older version's user, J5 Back on the screens before sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PreAuthControllerTest {

    /**
     * The Robolectric application context, whose shared preferences are the ones the app reads and
     * writes in the same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void storeOldCredentials(String username, String password) throws Exception {
        // Formatting with "%032x" restores leading zeros that BigInteger drops, so the MD5 is
        // always 32 lowercase hex digits; commit writes synchronously, before the launch reads the
        // store.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))));
        context.getSharedPreferences("psTrackerPrefs", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("password", md5).commit();
    }

    /**
     * True only when every key of the old store has been removed, not just the password.
     */
    private boolean oldStoreEmpty() {
        return context.getSharedPreferences("psTrackerPrefs", Context.MODE_PRIVATE).getAll().isEmpty();
    }

    private String stored(String key) {
        // Reads the current store; null when the key is absent, as after a session ends.
        return context.getSharedPreferences("GPSOnline", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The view of the screen now shown, once it is there. */
    private static <T extends View> T view(PreAuthController screen, int id) {
        // Fragments are swapped after queued work runs, so the view is waited for before it is
        // returned.
        Backend.until(() -> screen.findViewById(id) != null);
        return screen.findViewById(id);
    }

    /**
     * Only checks that a view of the expected screen appears; callers assert the current fragment
     * themselves where it matters.
     */
    private static void back(PreAuthController screen, int expectedId) {
        screen.onBackPressed();
        Backend.until(() -> screen.findViewById(expectedId) != null);
    }

    @Test
    public void launcherLeadsToSignIn() {
        // Nothing is stored in either preference file, so launch stays on this controller with the
        // sign-in fragment and starts no other activity.
        Backend.fresh();
        PreAuthController screen = App.launch();
        Backend.until(() -> screen.findViewById(R.id.AuthEnterBut) != null);
        assertSame(screen.authFragment, screen.current);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // No language is kept yet: the screen follows the device's.
        assertEquals("Sign in", ((TextView) screen.findViewById(R.id.AuthEnterBut)).getText().toString());
    }

    @Test
    public void aStoredSessionOpensTheMainScreenAndOneTheServerNoLongerKnowsEndsInSignIn() {
        Backend.fresh();
        Backend.oneConnection();
        // The fresh server holds no token "ended", so the main screen opened from it is told the
        // session is over.
        context.getSharedPreferences("GPSOnline", Context.MODE_PRIVATE).edit().putString("token", "ended").commit();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        AfterAuthController ended;
        // As over a device's network, the replies come after the 100 ms in which the map adds its
        // windows, and the windows' own replies after sign-in is asked for: none of them throws.
        synchronized (Backend.server.state) {
            ended = App.next(launcher, AfterAuthController.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        Backend.until(Backend::answered);
        // The ended main screen hands over to sign-in and the stored token is removed.
        PreAuthController signIn = App.next(ended, PreAuthController.class);
        assertNull(stored("token"));
        assertNotNull(view(signIn, R.id.AuthEnterBut));
        // The ended map's last countdown runs out while sign-in shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.until(Backend::answered);

        // A returning user's session: the account's language was kept when it began.
        synchronized (Backend.server.state) {
            // Adding "kept" to the demo account's tokens makes the server accept the session
            // stored just below.
            Backend.server.state.account("demo").tokens.add("kept");
        }
        App.keepLanguage("demo");
        context.getSharedPreferences("GPSOnline", Context.MODE_PRIVATE).edit().putString("token", "kept").commit();
        AfterAuthController main = App.next(Robolectric.buildActivity(MainActivity.class).setup().get(), AfterAuthController.class);
        App.trackersShown(main);
    }

    @Test
    public void olderUserIsSignedInAgainAndTheOldStoreCleared() throws Exception {
        Backend.fresh();
        // The correct password for the seeded demo account, stored only in the old form.
        storeOldCredentials("demo", "demo123");

        PreAuthController screen = App.launch();
        // An old store present at launch selects the re-login fragment instead of sign-in.
        assertSame(screen.reLoginOldFragment, screen.current);
        Backend.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertNotNull(App.next(screen, AfterAuthController.class));

        synchronized (Backend.server.state) {
            // The token saved locally must be the one the server issued for demo, read under the
            // state lock.
            assertEquals(Backend.server.state.account("demo").token(), stored("token"));
        }
        assertEquals("demo", stored("user_login"));
        assertTrue(oldStoreEmpty());
    }

    @Test
    public void refusedOldCredentialsLeadToSignInAndAreClearedToo() throws Exception {
        Backend.fresh();
        // A wrong password makes the server refuse, so launch falls back to sign-in; the old store
        // is still cleared so the refusal is not repeated on the next launch.
        storeOldCredentials("demo", "not-the-password");

        PreAuthController screen = App.launch();
        Backend.until(() -> screen.findViewById(R.id.AuthEnterBut) != null);

        assertSame(screen.authFragment, screen.current);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // No language is kept yet: the screen follows the device's.
        assertEquals("Sign in", ((TextView) screen.findViewById(R.id.AuthEnterBut)).getText().toString());
        assertTrue(oldStoreEmpty());
    }

    @Test
    public void backStepsThroughTheScreensAndClosesTheCountryDialogFirst() {
        Backend.fresh();
        PreAuthController screen = App.launch();

        view(screen, R.id.AuthRegisterBut).performClick();
        WPmask mask = view(screen, R.id.RegisterWPMASK);
        // Tapping the flag opens the country dialog; the first Back only closes it and
        // registration stays current.
        mask.Flag.performClick();
        assertTrue(mask.countriesDialog.isShowing());
        screen.onBackPressed();
        assertFalse(mask.countriesDialog.isShowing());
        assertSame(screen.registerFragment, screen.current);
        back(screen, R.id.AuthEnterBut);

        view(screen, R.id.AuthRestorePassBut).performClick();
        ((EditText) view(screen, R.id.RestorePassLoginField)).setText("demo");
        view(screen, R.id.RestorePassConfirmBut).performClick();
        view(screen, R.id.ConfirmRestoreCodeField);
        back(screen, R.id.RestorePassLoginField);
        back(screen, R.id.AuthEnterBut);

        view(screen, R.id.AuthRegisterBut).performClick();
        ((WPmask) view(screen, R.id.RegisterWPMASK)).PhoneNumberView.setText("501110099");
        view(screen, R.id.RegisterEnterBut).performClick();
        view(screen, R.id.ConfirmRegisterCodeField);
        back(screen, R.id.RegisterWPMASK);
        assertSame(screen.registerFragment, screen.current);

        // the end of registration keeps its screen: Back there only arms the exit
        ((WPmask) view(screen, R.id.RegisterWPMASK)).PhoneNumberView.setText("501110099");
        view(screen, R.id.RegisterEnterBut).performClick();
        EditText code = view(screen, R.id.ConfirmRegisterCodeField);
        // The code is looked up by the full number the field builds, "380" followed by the nine
        // digits.
        code.setText(Backend.server.state.lastCode("380501110099"));
        view(screen, R.id.ConfirmRegisterConfirmBut).performClick();
        view(screen, R.id.EndRegisterNameField);
        // On the last registration step Back does not leave the screen; after the idle the
        // fragment is unchanged and the exit hint toast shows.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(screen.endRegistrationFragment, screen.current);
        assertEquals(context.getString(R.string.doubleClickToExit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBackWithinTwoSecondsEndsTheApp() {
        Backend.fresh();
        PreAuthController screen = App.launch();
        Backend.until(() -> screen.findViewById(R.id.AuthEnterBut) != null);

        // The first Back arms the exit and shows the hint.
        screen.onBackPressed();
        assertEquals(context.getString(R.string.doubleClickToExit), ShadowToast.getTextOfLatestToast());
        // 2001 ms is just past the two-second window, so the next Back arms the exit again instead
        // of finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        SecurityManager before = System.getSecurityManager();
        int[] exit = {-1};
        // Replaces the security manager so the exit the app calls is recorded and stopped by an
        // exception instead of ending the test JVM; checkPermission is overridden to allow every
        // other check.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            // This Back falls inside the window opened by the previous one, so the screen finishes
            // and exit is called with status 0.
            screen.onBackPressed();
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so later tests run under the usual security manager even if the
            // call throws something else.
            System.setSecurityManager(before);
        }
        assertTrue(screen.isFinishing());
        assertEquals(0, exit[0]);
    }
}
