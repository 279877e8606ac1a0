/*
 * Robolectric tests of the signed-in screen against the test backend. The first test opens four
 * layers in turn: a tracker picked from the map's car list, its settings window, the mileage
 * window and the menu. Each back press must then close only the layer opened last, and the fourth
 * press must show the double-press exit message without finishing the activity. The second test
 * feeds a permission result with approximate location granted and precise location refused. It
 * checks that the screen makes no new request with its own request code.
 */
package ua.com.galraria.gpstrackeronline.afterAuth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.MapTrackingFragment;

@RunWith(RobolectricTestRunner.class)
public class AfterAuthControllerTest {

    @Test
    public void backClosesTheInnermostOpenWindowFirst() {
        Backend.fresh();
        AfterAuthController c = App.signIn("demo", "demo123");
        MapTrackingFragment map = c.trackingFragment;
        App.trackersShown(c);
        // The map has loaded when its busy overlay, which takes every tap meanwhile, is gone.
        View busy = c.findViewById(R.id.AfterAuthIndicatorCont);
        // Each round moves the looper clock on by 50 ms, so timed work such as a delayed hide of
        // the overlay can run. Backend.until alone runs only tasks that are already due.
        Backend.until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return busy.getVisibility() == View.GONE;
        });
        tap(c, R.id.TrackingCarBut);
        RecyclerView cars = c.findViewById(R.id.mapTrackingCarListRecycle);
        // Waits until the list has bound one row for each of the demo account's three trackers, so
        // that child 0 exists.
        Backend.until(() -> cars.getChildCount() == 3);
        cars.getChildAt(0).performClick();
        tap(c, R.id.TrackingSettingMarker);
        tap(c, R.id.SettingTrackerGetMileage);
        tap(c, R.id.TrackingMenuBut);
        assertFalse(map.settingTracker.getMiliego.isHidden());
        assertFalse(c.menu.isHidden());

        // Back presses close the layers in reverse order of opening: menu, then mileage window,
        // then settings window.
        c.onBackPressed();
        Backend.until(() -> true);
        assertTrue(c.menu.isHidden());
        assertFalse(map.settingTracker.getMiliego.isHidden());
        c.onBackPressed();
        Backend.until(() -> true);
        assertTrue(map.settingTracker.getMiliego.isHidden());
        assertFalse(map.settingTracker.isHidden());
        c.onBackPressed();
        Backend.until(() -> true);
        assertTrue(map.settingTracker.isHidden());
        // No window is open at the fourth press, so the message is read at once and the activity
        // must still be running.
        c.onBackPressed();
        assertEquals(c.getString(R.string.doubleClickToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
    }

    @Test
    public void approximateLocationAloneIsReadWithoutAskingAgain() {
        // Only the approximate permission is granted on the shadow application, so the app's own
        // checks agree with the result fed in below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Backend.fresh();
        AfterAuthController c = App.signIn("demo", "demo123");
        // The user picks approximate location in the prompt and refuses the precise one.
        c.onRequestPermissionsResult(c.PERMISSION_ID,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Runs whatever the permission callback posted before looking for a new request.
        Backend.until(() -> true);
        ShadowActivity.PermissionsRequest asked = shadowOf(c).getLastRequestedPermission();
        // Passes when nothing was asked, or when a request was made under another code. Only
        // asking again with PERMISSION_ID fails.
        assertTrue(asked == null || asked.requestCode != c.PERMISSION_ID);
    }

    private static void tap(AfterAuthController c, int id) {
        // performClick runs the listener right away, and the until that follows runs the work it
        // posted once.
        c.findViewById(id).performClick();
        Backend.until(() -> true);
    }
}
