/*
 * Checks FirebaseMessageService's handling of push messages, the stored token and topic
 * subscription, using Robolectric's service, notification and activity shadows. deliver builds a
 * RemoteMessage from a Bundle, passes it to the service off the main thread, then runs the main
 * looper so whatever the service posted there takes effect. notifications and alerts then read
 * what the user would see: system notifications and AlertNotification fragments on the main
 * screen. tap follows a notification's PendingIntent through the launcher to the main screen, so a
 * test can check what appears there after the tap.
 */
package ua.com.galraria.gpstrackeronline.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;

import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

/**
 * J20: push messages delivered to the messaging service, the notification's tap, the token and the
 * user's topic.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessageServiceTest {

    private FirebaseMessageService service;

    @Before
    public void setUp() {
        Backend.fresh();
        // The demo topic is dropped before each test, so the subscription test sees only the
        // subscribe made by its own sign-in.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("demo");
        // The service is built and created through Robolectric, so its onCreate has run before any
        // message arrives.
        service = Robolectric.buildService(FirebaseMessageService.class).create().get();
    }

    /**
     * A null title gives a data-only message without notification keys; the tests send
     * "/topics/demo" as from for topic messages and a plain sender id for direct ones.
     */
    private void deliver(String from, String title, String body) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        if (title != null) {
            bundle.putString("notification.title", title);
            bundle.putString("notification.body", body);
        }
        // as the messaging service does, off the main thread
        Executors.newSingleThreadExecutor().submit(() -> service.onMessageReceived(new RemoteMessage(bundle))).get();
        // get() blocks until onMessageReceived returns and rethrows its failure inside an
        // ExecutionException; idling the main looper then runs what the service posted to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> notifications() {
        // Every notification posted through the system NotificationManager, read from its shadow.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications();
    }

    /** The in-app alerts on the main screen, as title and body. */
    private static String alerts(AfterAuthController main) {
        // Only AlertNotification fragments that are still added count, each written as title|body;
        // with none the result is the empty string, and one alert gives e.g. "Alarm|Car left the
        // zone;".
        StringBuilder shown = new StringBuilder();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlertNotification && fragment.isAdded()) {
                AlertNotification alert = (AlertNotification) fragment;
                shown.append(((TextView) alert.rootView.findViewById(R.id.AlertNotificationTitle)).getText())
                        .append('|').append(((TextView) alert.rootView.findViewById(R.id.AlertNotificationBody)).getText())
                        .append(';');
            }
        }
        return shown.toString();
    }

    /** Taps the notification: the launcher opens with its intent, then the main screen of the stored session. */
    private static ActivityController<AfterAuthController> tap(Notification notification) {
        // getSavedIntent is the intent the notification's PendingIntent wraps, the one a tap would
        // start the launcher with.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity launcher = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The launcher may start other activities first; they are skipped until the start aimed at
        // AfterAuthController comes up.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        while (next.getComponent() == null || !next.getComponent().getClassName().equals(AfterAuthController.class.getName())) {
            next = shadowOf(launcher).getNextStartedActivity();
        }
        // That intent builds and sets up the main screen, which is where the tapped message's
        // alert must appear.
        ActivityController<AfterAuthController> main = Robolectric.buildActivity(AfterAuthController.class, next).setup();
        Backend.until(() -> true);
        return main;
    }

    @Test
    public void aTopicMessageIsPostedAndToastedAndItsTapShowsItOnceAfterSignIn() throws Exception {
        App.signIn("demo", "demo123");
        deliver("/topics/demo", "Alarm", "Car left the zone");

        // The toast joins title and body with a newline, and exactly one system notification holds
        // them.
        assertEquals("Alarm\nCar left the zone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Car left the zone", notification.extras.getString(Notification.EXTRA_TEXT));

        ActivityController<AfterAuthController> screen = tap(notification);
        AfterAuthController main = screen.get();
        // After the tap the main screen shows the message as one alert.
        assertEquals("Alarm|Car left the zone;", alerts(main));

        // shown once: neither another resume nor the map's view again brings it back
        ((AlertNotification) main.getSupportFragmentManager().findFragmentByTag("alert")).dismiss();
        // After the alert is dismissed, neither a pause and resume nor a trip through profile and
        // map, with a second of delayed posts run, shows it again.
        screen.pause().resume();
        main.toProfile();
        main.toMapTracking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", alerts(main));
    }

    @Test
    public void aSecondTopicMessageReplacesTheFirstAndItsTapCarriesItsOwnText() throws Exception {
        App.signIn("demo", "demo123");
        deliver("/topics/demo", "First", "one");
        deliver("/topics/demo", "Second", "two");

        // Two topic messages leave one notification, and its tap intent carries the second
        // message's title and body extras.
        assertEquals(1, notifications().size());
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("Second", tap.getStringExtra("title"));
        assertEquals("two", tap.getStringExtra("body"));
    }

    @Test
    public void aDirectMessageShowsOneInAppDialogWithoutANotification() throws Exception {
        AfterAuthController main = App.signIn("demo", "demo123");
        // A sender without the /topics/ prefix gets no system notification, and the second alert
        // takes the place of the first.
        deliver("12345", "Mileage", "120 km");
        deliver("12345", "Balance", "low");

        assertTrue(notifications().isEmpty());
        assertEquals("Balance|low;", alerts(main));

        AlertNotification alert = (AlertNotification) main.getSupportFragmentManager().findFragmentByTag("alert");
        // The alert's confirm button removes it.
        alert.rootView.findViewById(R.id.AlertNotificationConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", alerts(main));
    }

    @Test
    public void aTopicMessageBeforeSignInIsPostedAndADataOnlyMessageShowsNothing() throws Exception {
        AfterAuthController.controller = null; // no main screen yet
        // With the controller cleared, the topic message still becomes a system notification.
        deliver("/topics/demo", "Alarm", "Car left the zone");

        assertEquals(1, notifications().size());
        assertEquals("Alarm", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        AfterAuthController main = App.signIn("demo", "demo123");
        // Data-only messages add neither a notification nor an alert, whatever their sender.
        deliver("/topics/demo", null, null);
        deliver("12345", null, null);
        assertEquals(1, notifications().size());
        assertEquals("", alerts(main));
    }

    @Test
    public void aNewTokenIsWhatGetToken2Reads() {
        // Before any token arrives the stored value reads "empty".
        assertEquals("empty", FirebaseMessageService.getStoredToken(service));

        service.onNewToken("token-2");

        // The token stored by onNewToken is read back through the application context, not the
        // service itself.
        assertEquals("token-2", FirebaseMessageService.getStoredToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void signingInSubscribesToTheUsersTopicAndLoggingOutUnsubscribes() {
        AfterAuthController main = App.signIn("demo", "demo123");
        // Signing in subscribes to the topic named after the login; the wait ends once it appears.
        Backend.until(() -> FirebaseMessaging.getInstance().getTopics().contains("demo"));

        main.findViewById(R.id.TrackingMenuBut).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.menu.getView().findViewById(R.id.MenuProfileBut).performClick();
        // The profile's own replies come in before the user leaves it.
        Backend.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ((JSONArray) ReflectionHelpers.getField(main.current, "timezones")).length() > 0
                    && main.findViewById(R.id.AfterAuthIndicatorCont).getVisibility() == View.GONE;
        });
        // The change-user button asks first; its positive button logs out.
        main.findViewById(R.id.ProfileChangeUserBut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Logging out drops the topic and clears AfterAuthController.controller.
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("demo"));
        assertNull(AfterAuthController.controller);
        App.next(main, PreAuthController.class);
    }
}
