package ua.com.galraria.gpstrackeronline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;

import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.MainActivity;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

/**
 * Opens the app as its user does, from the launcher, doing the host's part: starting the activity
 * that one asks for.
 */
public final class App {

    private App() {
    }

    /** The launcher, then the screen it starts (sign-in, or re-login for an older version's user). */
    public static PreAuthController launch() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreAuthController screen = next(launcher, PreAuthController.class);
        Backend.until(() -> screen.findViewById(R.id.PreAuthFragmentCont) != null);
        return screen;
    }

    /** Signs in on the sign-in screen and opens the main screen that it starts. */
    public static AfterAuthController signIn(String login, String password) {
        PreAuthController screen = launch();
        Backend.until(() -> screen.findViewById(R.id.AuthEnterBut) != null);
        ((EditText) screen.findViewById(R.id.AuthLoginField)).setText(login);
        ((EditText) screen.findViewById(R.id.AuthPassField)).setText(password);
        screen.findViewById(R.id.AuthEnterBut).performClick();
        Backend.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return next(screen, AfterAuthController.class);
    }

    /** Starts, as the host does, the activity that the given one asked for last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Backend.until(() -> true);
        return activity;
    }
}
