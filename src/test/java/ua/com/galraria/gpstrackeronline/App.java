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
        // The host keeps one list of started activities: what was asked for earlier goes first.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            continue;
        }
        ((EditText) screen.findViewById(R.id.AuthLoginField)).setText(login);
        ((EditText) screen.findViewById(R.id.AuthPassField)).setText(password);
        screen.findViewById(R.id.AuthEnterBut).performClick();
        Backend.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return next(screen, AfterAuthController.class);
    }

    /**
     * Starts, as the host does, the activity of the given type that was asked for last; other
     * requests (a permission request, say) are passed over.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(type.getName()))) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started");
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Backend.until(() -> true);
        return activity;
    }
}
