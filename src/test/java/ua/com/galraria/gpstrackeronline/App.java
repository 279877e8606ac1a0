package ua.com.galraria.gpstrackeronline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.LocaleUtils;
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

    /**
     * Signs in as a user back on this device, whose account's language is kept already, and opens
     * the main screen that sign-in starts.
     */
    public static AfterAuthController signIn(String login, String password) {
        keepLanguage(login);
        return firstSignIn(login, password);
    }

    /** Keeps the account's language on the device, as an earlier sign-in of this user did. */
    public static void keepLanguage(String login) {
        synchronized (Backend.server.state) {
            String lang = Backend.server.state.account(login).lang;
            LocaleUtils.setPrefLangCode(RuntimeEnvironment.getApplication(), lang);
            LocaleUtils.setPrefCountryCode(RuntimeEnvironment.getApplication(), lang);
        }
    }

    /** Signs in on the sign-in screen and opens the main screen that it starts. */
    public static AfterAuthController firstSignIn(String login, String password) {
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
        // The first replies come after the 100 ms in which the map adds its windows, as they do
        // over a device's network.
        synchronized (Backend.server.state) {
            AfterAuthController main = next(screen, AfterAuthController.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return main;
        }
    }

    /** The map of a screen that shows one, once its fragment has handed it over. */
    public static GoogleMap googleMap(Fragment screen) {
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.tracking_google_map))
                .getMapAsync(googleMap -> ready[0] = googleMap);
        Backend.until(() -> ready[0] != null);
        return ready[0];
    }

    /** Waits until the live map shows the trackers: its own first requests are answered then. */
    public static void trackersShown(AfterAuthController main) {
        Backend.until(() -> main.current.getView() != null);
        GoogleMap map = googleMap(main.current);
        Backend.until(() -> !map.getMarkers().isEmpty());
    }

    /** The row of a list on the screen that shows the given text, once the list has laid it out. */
    public static View row(Activity screen, int listId, String text) {
        View[] found = new View[1];
        Backend.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            RecyclerView rows = screen.findViewById(listId);
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (shows(rows.getChildAt(i), text)) {
                    found[0] = rows.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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

    /** Turns the device's Wi-Fi and mobile data on or off, as the app's network check reads them. */
    public static void network(Activity screen, boolean on) {
        ConnectivityManager manager = screen.getSystemService(ConnectivityManager.class);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }
}
