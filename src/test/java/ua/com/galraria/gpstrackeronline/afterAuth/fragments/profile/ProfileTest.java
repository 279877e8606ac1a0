/*
 * Covers the profile screen reached from the map's menu: showing and editing settings, the
 * time-zone and language lists, and the login, phone, password and command-password changes
 * confirmed by codes. It also covers topping up, payment history, help requests and logging out.
 * Each test starts with Backend.fresh, signs in and walks to the profile through toProfile, which
 * waits until the time zones have arrived and the loading indicator is gone. Results are checked
 * three ways: the profile's views, the account in Backend.server.state read under its lock, and
 * toasts. toastAfter resets the toast record first, so only a new toast ends its wait, and codes
 * the server issues are read back with lastCode so confirm windows can be filled in.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.State;
import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.global.LocaleUtils;
import ua.com.galraria.gpstrackeronline.global.MainActivity;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileChangeLoginFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileChangePassFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileConfirmChangePassComFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileConfirmChangePhoneFragment;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;
import wpmask.WPmask;

/**
 * J12 to J14: the profile, reached from the main screen through the menu, with its settings,
 * security windows, money, help and log out, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    // ------------------------------------------------------------------ helpers

    /** Signs in from the launcher, opens the menu on the map and chooses the profile. */
    private static ProfileFragment openProfile(String login, String password) {
        // The login is passed on so toProfile can check that the profile opened for this account.
        return toProfile(App.signIn(login, password), login);
    }

    /** From the map, once it has shown the trackers, through the menu to the profile. */
    private static ProfileFragment toProfile(AfterAuthController main, String login) {
        // The menu is opened only after App.trackersShown, so it opens from a map that has
        // finished its own load.
        App.trackersShown(main);
        main.findViewById(R.id.TrackingMenuBut).performClick();
        settle();
        main.findViewById(R.id.MenuProfileBut).performClick();
        settle();
        // main.current is the fragment the menu has just switched to; the cast fails at once if
        // the menu opened something else.
        ProfileFragment profile = (ProfileFragment) main.current;
        // The profile loads the history, then the time zones, then the settings; the loading
        // indicator goes away with the last reply.
        Backend.until(() -> {
            // settle runs inside the condition, so each poll also moves main-looper time on; a
            // non-empty time-zone list together with the hidden indicator marks the last of the
            // three loads as answered.
            settle();
            return profile.timezones.length() > 0
                    && main.findViewById(R.id.AfterAuthIndicatorCont).getVisibility() == View.GONE;
        });
        // Fails early when the profile shows a different login than the one signed in.
        assertEquals(login, text(profile.rootView, R.id.ProfileLoginField));
        return profile;
    }

    /** Lets fragment transactions, animations and the 100 ms re-adds run. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no focus or key events, so the window reads it only when its
     * confirm button is clicked.
     */
    private static void type(Fragment window, int id, String value) {
        ((EditText) window.getView().findViewById(id)).setText(value);
    }

    /**
     * Clicks, then settles, so the window's own reaction (a toast, closing, or opening the next
     * window) has run before the next assert.
     */
    private static void click(Fragment window, int id) {
        window.getView().findViewById(id).performClick();
        settle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the stand-in's reply that a window turns into a toast. */
    private static String toastAfter(Runnable action) {
        // Reset before the action, so a toast left from an earlier step cannot end the wait;
        // returns the first toast seen afterwards.
        ShadowToast.reset();
        action.run();
        Backend.until(() -> toast() != null);
        return toast();
    }

    /**
     * Reads under the server-state lock; the login-change test expects null here for a login that
     * no longer exists.
     */
    private static State.Account account(String login) {
        synchronized (Backend.server.state) {
            return Backend.server.state.account(login);
        }
    }

    /**
     * Reads the newest code issued for the key: the new login, the new phone number, or the
     * account's login for the command password, as the tests below use it.
     */
    private static String code(String key) {
        synchronized (Backend.server.state) {
            return Backend.server.state.lastCode(key);
        }
    }

    /**
     * Only children the RecyclerView has laid out are read, so this lists the rows on screen
     * rather than the whole adapter.
     */
    private static List<String> rows(RecyclerView list, int id) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), id));
        }
        return rows;
    }

    /**
     * Logs out: the button opens exitDialog, and its positive button confirms.
     */
    private static void exit(ProfileFragment profile) {
        profile.rootView.findViewById(R.id.ProfileChangeUserBut).performClick();
        settle();
        profile.exitDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Drops the activities started so far (the host's list is shared), so only later ones count. */
    private static void forgetStarted(Activity activity) {
        // getNextStartedActivity removes each intent it returns, so looping until null empties the
        // record.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Signs in on the sign-in screen; true when it starts the main screen. */
    private static boolean signIn(PreAuthController screen, String login, String password) {
        // Waits until the sign-in screen has built its views, since the fields below are looked up
        // by id.
        Backend.until(() -> screen.findViewById(R.id.AuthEnterBut) != null);
        ((EditText) screen.findViewById(R.id.AuthLoginField)).setText(login);
        ((EditText) screen.findViewById(R.id.AuthPassField)).setText(password);
        ShadowToast.reset();
        forgetStarted(screen);
        screen.findViewById(R.id.AuthEnterBut).performClick();
        // Ends on whichever comes first: a started activity for success, or a toast for a refusal.
        Backend.until(() -> shadowOf(screen).peekNextStartedActivity() != null || toast() != null);
        Intent next = shadowOf(screen).peekNextStartedActivity();
        // Only a start of AfterAuthController counts as success; any other intent, or none, gives
        // false.
        return next != null && next.getComponent().getClassName().equals(AfterAuthController.class.getName());
    }

    // ------------------------------------------------------------------ J12 settings

    @Test
    public void theProfileShowsTheSettingsAndAnEditedFieldIsSavedAndReadBack() {
        // Each field shows the account's value. The balance has two decimals and a currency
        // suffix, and the phone fee has no decimals.
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        View root = profile.rootView;
        assertEquals("Demo User", text(root, R.id.ProfileNameField));
        assertEquals("380501234567", text(root, R.id.ProfilePhoneField));
        assertEquals("demo@example.com", text(root, R.id.ProfileMailField));
        assertEquals("Demo Logistics", text(root, R.id.ProfileCompanyField));
        assertEquals("Europe/Kiev", text(root, R.id.ProfileTimeZoneField));
        assertEquals("150.00 грн", text(root, R.id.ProfileBalanceField));
        assertEquals("20 грн", text(root, R.id.ProfilePhoneFeeField));

        // Tapping a field opens the shared editing window prefilled with its value. Confirming
        // saves only that field, so the name stays as it was both on the server and on screen.
        root.findViewById(R.id.ProfileCompanyField).performClick();
        settle();
        assertFalse(profile.editingFieldFragment.isHidden());
        assertEquals("Demo Logistics", profile.editingFieldFragment.editText.getText().toString());
        profile.editingFieldFragment.editText.setText("Kyiv Cargo");
        click(profile.editingFieldFragment, R.id.ProfileEditingFieldConfirm);

        Backend.until(() -> profile.editingFieldFragment.isHidden());
        assertEquals("Kyiv Cargo", account("demo").company);
        assertEquals("Demo User", account("demo").name);
        assertEquals("Kyiv Cargo", text(root, R.id.ProfileCompanyField));
    }

    /**
     * The server's own refusal text becomes the toast, the stored e-mail stays, and the window
     * stays open so the value can be corrected.
     */
    @Test
    public void aValueTheStandInRefusesShowsItsMessageAndIsNotSaved() {
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        profile.rootView.findViewById(R.id.ProfileMailField).performClick();
        settle();
        profile.editingFieldFragment.editText.setText("not-a-mail");

        assertEquals("Wrong e-mail", toastAfter(() -> click(profile.editingFieldFragment, R.id.ProfileEditingFieldConfirm)));
        assertEquals("demo@example.com", account("demo").email);
        assertFalse(profile.editingFieldFragment.isHidden());
    }

    @Test
    public void theTimeZoneListComesFromTheStandInAndTheChoiceIsSavedAndMarked() {
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        profile.rootView.findViewById(R.id.ProfileTimeZoneField).performClick();
        settle();
        RecyclerView list = profile.changeTimeZoneFragment.recyclerView;
        // The list holds every zone from the three regions in State, Europe first; only the rows
        // laid out are compared, against the start of TZ_EUROPE.
        assertEquals(State.TZ_EUROPE.size() + State.TZ_AMERICA.size() + State.TZ_ASIA.size(), list.getAdapter().getItemCount());
        assertEquals(State.TZ_EUROPE.subList(0, list.getChildCount()), rows(list, R.id.NotificationCarListLineTitle));

        // The third row is index 2. Its zone is stored on the account and the window closes;
        // below, selectedRow must point at that same index.
        list.getChildAt(2).performClick();
        Backend.until(() -> "Europe/Berlin".equals(account("demo").timezone));
        Backend.until(() -> profile.changeTimeZoneFragment.isHidden());
        assertEquals("Europe/Berlin", text(profile.rootView, R.id.ProfileTimeZoneField));
        // The settings read back mark the saved zone in the list.
        assertEquals(2, (int) profile.changeTimeZoneFragment.listAdapter.selectedRow);
    }

    @Test
    public void theAccountsLanguageShowsAfterSignInAndTheChosenOneAtTheNextStart() {
        Backend.fresh();
        // demo's language is Russian, the device's English, and none is kept yet.
        AfterAuthController main = App.firstSignIn("demo", "demo123");
        // Waits until LocaleUtils keeps the account's language code in the app's preferences.
        Backend.until(() -> "ru".equals(LocaleUtils.getPrefLangCode(main)));
        // The screen reloads in it; its windows come back before the replies, as over a network.
        synchronized (Backend.server.state) {
            // Holding the server-state lock while idling means no reply can arrive during these
            // 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        ProfileFragment profile = toProfile(main, "demo");
        assertEquals("Профиль", text(main.menu.getView(), R.id.MenuProfileText));
        assertEquals("Русский", text(profile.rootView, R.id.ProfileLangField));
        profile.rootView.findViewById(R.id.ProfileLangField).performClick();
        settle();
        RecyclerView list = profile.changeLangFragment.recyclerView;
        // The list offers three languages, with the account's current one marked at index 0.
        assertEquals(List.of("Русский", "Украинский", "Английский"), rows(list, R.id.NotificationCarListLineTitle));
        assertEquals(0, (int) profile.changeLangFragment.listAdapter.selectedRow);

        // Choosing the second row must store the code ua on the account before the screen reloads.
        list.getChildAt(1).performClick();
        Backend.until(() -> "ua".equals(account("demo").lang));
        // The screen reloads in the new language and reads the settings again.
        Backend.until(() -> profile.rootView.isAttachedToWindow() && main.menu.getView() != null
                && "Українська".equals(text(profile.rootView, R.id.ProfileLangField)));
        assertEquals("Вийти", text(profile.rootView, R.id.ProfileChangeUserBut));
        assertEquals("Профіль", text(main.menu.getView(), R.id.MenuProfileText));

        // The app starts again on the English device and opens the main screen in the chosen language.
        RuntimeEnvironment.setQualifiers("en-rUS");
        // App.next picks out the AfterAuthController that the new MainActivity starts; the menu
        // text is then read once its view exists.
        AfterAuthController again = App.next(Robolectric.buildActivity(MainActivity.class).setup().get(), AfterAuthController.class);
        Backend.until(() -> again.menu.getView() != null);
        assertEquals("Профіль", text(again.menu.getView(), R.id.MenuProfileText));
    }

    /**
     * Leaving the profile for the map and coming back gives a new ProfileFragment, and its edit
     * window must still reach the server and update the new view.
     */
    @Test
    public void theProfileOpenedAgainFromTheMenuStillSavesEdits() {
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        AfterAuthController main = AfterAuthController.controller;
        profile.rootView.findViewById(R.id.ProfileMenuBut).performClick();
        settle();
        main.findViewById(R.id.MenuTrackingBut).performClick();
        settle();
        assertNotSame(profile, main.current);
        profile = toProfile(main, "demo");

        profile.rootView.findViewById(R.id.ProfileNameField).performClick();
        settle();
        profile.editingFieldFragment.editText.setText("Second Visit");
        click(profile.editingFieldFragment, R.id.ProfileEditingFieldConfirm);
        // again is an unchanging copy of profile for use inside the lambda, because profile itself
        // is reassigned above.
        ProfileFragment again = profile;
        Backend.until(() -> "Second Visit".equals(text(again.rootView, R.id.ProfileNameField)) && again.editingFieldFragment.isHidden());
        assertEquals("Second Visit", account("demo").name);
    }

    @Test
    public void theProfileLeftWhileOfflineStopsTryingToLoad() {
        Backend.fresh();
        AfterAuthController main = App.signIn("demo", "demo123");
        App.trackersShown(main);
        String offline = main.getString(R.string.notAccessToInternet);
        // The connection goes while the payment history, the first request, is on its way; the
        // profile's own load then waits for it.
        main.findViewById(R.id.TrackingMenuBut).performClick();
        settle();
        ShadowToast.reset();
        // The menu click and the network switch both run inside the lock, so the first request
        // cannot be answered before the connection drops.
        synchronized (Backend.server.state) {
            main.findViewById(R.id.MenuProfileBut).performClick();
            settle();
            App.network(main, false);
        }
        Backend.until(() -> offline.equals(toast()));
        // Two rounds check that leaving and reopening while offline repeats cleanly and leaves
        // nothing running against an earlier profile.
        for (int visit = 0; visit < 2; visit++) {
            ProfileFragment profile = (ProfileFragment) main.current;
            profile.rootView.findViewById(R.id.ProfileMenuBut).performClick();
            settle();
            // The trackers screen is opened from the profile's own menu.
            main.findViewById(R.id.MenuTrackersBut).performClick();
            // The retry due 2 s later finds the profile gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(profile.isAdded());
            // Opened again offline, the payment history waits for the connection.
            main.findViewById(R.id.TrackersMenuBut).performClick();
            settle();
            ShadowToast.reset();
            main.findViewById(R.id.MenuProfileBut).performClick();
            settle();
            assertEquals(offline, toast());
        }
        // The network is switched back on so that nothing after the test finds it still off.
        App.network(main, true);
    }

    /**
     * With the server unreachable, each path ends the same way: a texnicalError toast, the spinner
     * off and the indicator hidden.
     */
    @Test
    public void aServerOutOfReachEndsTheLoadingAndSaysSo() {
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        View indicator = AfterAuthController.controller.findViewById(R.id.AfterAuthIndicatorCont);
        String failed = profile.getString(R.string.texnicalError);
        Backend.unreachable();

        SwipeRefreshLayout swipe = profile.rootView.findViewById(R.id.ProfileSwipeRefresh);
        // The refresh listener is read by reflection and called directly, without playing a
        // gesture; setRefreshing(true) sets the state a real pull leaves, so the test can check it
        // is cleared.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        swipe.setRefreshing(true);
        assertEquals(failed, toastAfter(refresh::onRefresh));
        settle();
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, indicator.getVisibility());

        // The change-login window hits the same failure and clears the indicator; it is closed
        // before the next window opens.
        profile.rootView.findViewById(R.id.ProfileLoginField).performClick();
        settle();
        type(profile.changeLoginFragment, R.id.ProfileChangeLoginField, "fleet7");
        assertEquals(failed, toastAfter(() -> click(profile.changeLoginFragment, R.id.ProfileChangeLoginConfirm)));
        settle();
        assertEquals(View.GONE, indicator.getVisibility());
        click(profile.changeLoginFragment, R.id.ProfileChangeLoginClose);

        profile.rootView.findViewById(R.id.ProfileChangePassCommand).performClick();
        settle();
        type(profile.changePassComFragment, R.id.ProfileChangePassComField, "newcmd1");
        assertEquals(failed, toastAfter(() -> click(profile.changePassComFragment, R.id.ProfileChangePassComConfirm)));
        settle();
        assertEquals(View.GONE, indicator.getVisibility());
    }

    // ------------------------------------------------------------------ J13 security

    @Test
    public void aChangedLoginIsConfirmedByItsCodeAndThenSignsIn() {
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        AfterAuthController main = AfterAuthController.controller;
        profile.rootView.findViewById(R.id.ProfileLoginField).performClick();
        settle();
        assertEquals("demo", text(profile.changeLoginFragment.getView(), R.id.ProfileChangeLoginField));
        type(profile.changeLoginFragment, R.id.ProfileChangeLoginField, "fleet7");
        click(profile.changeLoginFragment, R.id.ProfileChangeLoginConfirm);
        // The confirm window opens once the server has issued a code for the new login, and the
        // code is then read back and typed in.
        Backend.until(() -> code("fleet7") != null && !profile.changeLoginFragment.confirmChangeLoginFragment.isHidden());
        type(profile.changeLoginFragment.confirmChangeLoginFragment, R.id.ProfileConfirmChangeLoginField, code("fleet7"));
        click(profile.changeLoginFragment.confirmChangeLoginFragment, R.id.ProfileConfirmChangeLoginConfirm);

        // After the right code the login field updates, and the old login no longer has an
        // account.
        Backend.until(() -> "fleet7".equals(text(profile.rootView, R.id.ProfileLoginField)));
        assertEquals("Логин обновлён", toast());
        assertNull(account("demo"));
        assertTrue(profile.changeLoginFragment.isHidden());
        // Push topics follow the login: the new one is subscribed and the old one is dropped.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("fleet7"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("demo"));

        // After logging out, the sign-in screen accepts the new login with the unchanged password.
        exit(profile);
        assertTrue(signIn(App.next(main, PreAuthController.class), "fleet7", "demo123"));
    }

    @Test
    public void aChangedPhoneIsConfirmedByItsCode() {
        // The country is chosen in WPmask through the view tagged 48, so both the code key and the
        // stored phone are 48 followed by the typed 501234567.
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        profile.rootView.findViewById(R.id.ProfilePhoneField).performClick();
        settle();
        WPmask mask = profile.changePhoneFragment.getView().findViewById(R.id.ProfileChangeNumberWPmask);
        mask.Flag.performClick();
        mask.MenuCountry_box.findViewWithTag("48").performClick();
        mask.PhoneNumberView.setText("501234567");
        click(profile.changePhoneFragment, R.id.ProfileChangeNumberConfirm);
        ProfileConfirmChangePhoneFragment confirm = profile.changePhoneFragment.profileConfirmChangePhoneFragment;
        Backend.until(() -> code("48501234567") != null && !confirm.isHidden());
        type(confirm, R.id.ProfileConfirmChangeNumberField, code("48501234567"));
        click(confirm, R.id.ProfileConfirmChangeNumberConfirm);

        Backend.until(() -> profile.changePhoneFragment.isHidden());
        assertEquals("Номер телефона обновлён", toast());
        assertEquals("48501234567", account("demo").phone);
        assertEquals("48501234567", text(profile.rootView, R.id.ProfilePhoneField));
    }

    @Test
    public void aChangedPasswordIsTheOneThatSignsIn() {
        // The new password is typed twice and matches, so the window sends it. Afterwards the old
        // password is refused with the server's message, and the new one signs in.
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        AfterAuthController main = AfterAuthController.controller;
        profile.rootView.findViewById(R.id.ProfileChangePass).performClick();
        settle();
        type(profile.changePassFragment, R.id.ProfileChangeOldPassField, "demo123");
        type(profile.changePassFragment, R.id.ProfileChangeNewPassField, "secret77");
        type(profile.changePassFragment, R.id.ProfileChangeConfPassField, "secret77");
        click(profile.changePassFragment, R.id.ProfileChangePassConfirm);

        Backend.until(() -> profile.changePassFragment.isHidden());
        assertEquals("Пароль изменён", toast());
        assertEquals("secret77", account("demo").password);

        exit(profile);
        PreAuthController signInScreen = App.next(main, PreAuthController.class);
        assertFalse(signIn(signInScreen, "demo", "demo123"));
        assertEquals("Wrong password", toast());
        assertTrue(signIn(signInScreen, "demo", "secret77"));
    }

    @Test
    public void aChangedCommandPasswordIsConfirmedByItsCode() {
        // The command-password code is issued under the account's login, so it is read with the
        // key demo.
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        profile.rootView.findViewById(R.id.ProfileChangePassCommand).performClick();
        settle();
        type(profile.changePassComFragment, R.id.ProfileChangePassComField, "newcmd1");
        click(profile.changePassComFragment, R.id.ProfileChangePassComConfirm);
        ProfileConfirmChangePassComFragment confirm = profile.changePassComFragment.confirmChangePassComFragment;
        Backend.until(() -> code("demo") != null && !confirm.isHidden());
        type(confirm, R.id.ProfileConfirmChangePassComField, code("demo"));
        click(confirm, R.id.ProfileConfirmChangePassComConfirm);

        Backend.until(() -> profile.changePassComFragment.isHidden());
        assertEquals("Пароль для команд обновлён", toast());
        assertEquals("newcmd1", account("demo").commandPassword);
    }

    /**
     * The windows' own checks, each seen right after the click: empty fields, a login under 3
     * characters, a short phone number, passwords that differ, a password under 6 characters, and
     * short codes. The account is checked unchanged at the end.
     */
    @Test
    public void eachSecurityWindowShowsTheMistakesItChecks() {
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        View root = profile.rootView;
        ProfileChangeLoginFragment login = profile.changeLoginFragment;
        root.findViewById(R.id.ProfileLoginField).performClick();
        settle();
        type(login, R.id.ProfileChangeLoginField, "");
        click(login, R.id.ProfileChangeLoginConfirm);
        assertEquals("Заполните все поля", toast());
        type(login, R.id.ProfileChangeLoginField, "ab");
        click(login, R.id.ProfileChangeLoginConfirm);
        assertEquals("Минимум 3 символов", toast());
        // No code has been issued, so neither refused login went to the server.
        synchronized (Backend.server.state) {
            assertTrue(Backend.server.state.codes.isEmpty());
        }
        type(login, R.id.ProfileChangeLoginField, "fleet7");
        click(login, R.id.ProfileChangeLoginConfirm);
        Backend.until(() -> !login.confirmChangeLoginFragment.isHidden());
        // A two-digit code gets the correct-code message straight after the click, with no wait
        // for a reply.
        type(login.confirmChangeLoginFragment, R.id.ProfileConfirmChangeLoginField, "12");
        click(login.confirmChangeLoginFragment, R.id.ProfileConfirmChangeLoginConfirm);
        assertEquals("Введите правильный код", toast());
        click(login, R.id.ProfileChangeLoginClose);

        root.findViewById(R.id.ProfilePhoneField).performClick();
        settle();
        ((WPmask) profile.changePhoneFragment.getView().findViewById(R.id.ProfileChangeNumberWPmask)).PhoneNumberView.setText("50123");
        click(profile.changePhoneFragment, R.id.ProfileChangeNumberConfirm);
        assertEquals("Введите правильный номер", toast());
        ((WPmask) profile.changePhoneFragment.getView().findViewById(R.id.ProfileChangeNumberWPmask)).PhoneNumberView.setText("671234567");
        click(profile.changePhoneFragment, R.id.ProfileChangeNumberConfirm);
        ProfileConfirmChangePhoneFragment phoneCode = profile.changePhoneFragment.profileConfirmChangePhoneFragment;
        Backend.until(() -> !phoneCode.isHidden());
        // The phone confirm window with its field left empty refuses with the fill-all-fields
        // message.
        click(phoneCode, R.id.ProfileConfirmChangeNumberConfirm);
        assertEquals("Заполните все поля", toast());
        click(profile.changePhoneFragment, R.id.ProfileChangeNumberClose);

        ProfileChangePassFragment pass = profile.changePassFragment;
        root.findViewById(R.id.ProfileChangePass).performClick();
        settle();
        type(pass, R.id.ProfileChangeOldPassField, "demo123");
        click(pass, R.id.ProfileChangePassConfirm);
        assertEquals("Заполните все поля", toast());
        type(pass, R.id.ProfileChangeNewPassField, "abc12");
        type(pass, R.id.ProfileChangeConfPassField, "abc13");
        click(pass, R.id.ProfileChangePassConfirm);
        assertEquals("Пароли не совпадают", toast());
        type(pass, R.id.ProfileChangeConfPassField, "abc12");
        click(pass, R.id.ProfileChangePassConfirm);
        assertEquals("Минимум 6 символов", toast());
        click(pass, R.id.ProfileChangePassClose);

        root.findViewById(R.id.ProfileChangePassCommand).performClick();
        settle();
        type(profile.changePassComFragment, R.id.ProfileChangePassComField, "12345");
        click(profile.changePassComFragment, R.id.ProfileChangePassComConfirm);
        assertEquals("Минимум 6 символов", toast());
        type(profile.changePassComFragment, R.id.ProfileChangePassComField, "newcmd1");
        click(profile.changePassComFragment, R.id.ProfileChangePassComConfirm);
        ProfileConfirmChangePassComFragment commandCode = profile.changePassComFragment.confirmChangePassComFragment;
        Backend.until(() -> !commandCode.isHidden());
        type(commandCode, R.id.ProfileConfirmChangePassComField, "1234");
        click(commandCode, R.id.ProfileConfirmChangePassComConfirm);
        assertEquals("Введите правильный код", toast());

        // Every field still holds its starting value, so none of the refused attempts changed the
        // account.
        State.Account demo = account("demo");
        assertEquals("demo", demo.login);
        assertEquals("380501234567", demo.phone);
        assertEquals("demo123", demo.password);
        assertEquals("cmd123", demo.commandPassword);
    }

    /**
     * Server-side refusals: a taken login, wrong codes and a wrong current password each come back
     * as the server's text, and the stored value stays.
     */
    @Test
    public void aWrongCodeOrARefusedValueShowsTheStandInsMessage() {
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        ProfileChangeLoginFragment login = profile.changeLoginFragment;
        profile.rootView.findViewById(R.id.ProfileLoginField).performClick();
        settle();
        type(login, R.id.ProfileChangeLoginField, "driver");
        assertEquals("This login is taken", toastAfter(() -> click(login, R.id.ProfileChangeLoginConfirm)));
        assertTrue(login.confirmChangeLoginFragment.isHidden());

        type(login, R.id.ProfileChangeLoginField, "fleet7");
        click(login, R.id.ProfileChangeLoginConfirm);
        Backend.until(() -> code("fleet7") != null && !login.confirmChangeLoginFragment.isHidden());
        // The wrong code is 100, or 101 when the issued code is 100, so it always differs from the
        // real one.
        String wrong = code("fleet7").equals("100") ? "101" : "100";
        type(login.confirmChangeLoginFragment, R.id.ProfileConfirmChangeLoginField, wrong);
        assertEquals("Wrong or expired code",
                toastAfter(() -> click(login.confirmChangeLoginFragment, R.id.ProfileConfirmChangeLoginConfirm)));
        assertEquals("demo", account("demo").login);
        click(login, R.id.ProfileChangeLoginClose);

        profile.rootView.findViewById(R.id.ProfilePhoneField).performClick();
        settle();
        ((WPmask) profile.changePhoneFragment.getView().findViewById(R.id.ProfileChangeNumberWPmask)).PhoneNumberView.setText("671234567");
        click(profile.changePhoneFragment, R.id.ProfileChangeNumberConfirm);
        ProfileConfirmChangePhoneFragment phoneCode = profile.changePhoneFragment.profileConfirmChangePhoneFragment;
        Backend.until(() -> code("380671234567") != null && !phoneCode.isHidden());
        type(phoneCode, R.id.ProfileConfirmChangeNumberField, code("380671234567").equals("100") ? "101" : "100");
        assertEquals("Wrong or expired code", toastAfter(() -> click(phoneCode, R.id.ProfileConfirmChangeNumberConfirm)));
        assertEquals("380501234567", account("demo").phone);
        click(profile.changePhoneFragment, R.id.ProfileChangeNumberClose);

        profile.rootView.findViewById(R.id.ProfileChangePassCommand).performClick();
        settle();
        type(profile.changePassComFragment, R.id.ProfileChangePassComField, "newcmd1");
        click(profile.changePassComFragment, R.id.ProfileChangePassComConfirm);
        ProfileConfirmChangePassComFragment commandCode = profile.changePassComFragment.confirmChangePassComFragment;
        Backend.until(() -> code("demo") != null && !commandCode.isHidden());
        type(commandCode, R.id.ProfileConfirmChangePassComField, code("demo").equals("100") ? "101" : "100");
        assertEquals("Wrong or expired code", toastAfter(() -> click(commandCode, R.id.ProfileConfirmChangePassComConfirm)));
        assertEquals("cmd123", account("demo").commandPassword);
        click(profile.changePassComFragment, R.id.ProfileChangePassComClose);

        ProfileChangePassFragment pass = profile.changePassFragment;
        profile.rootView.findViewById(R.id.ProfileChangePass).performClick();
        settle();
        // The current password typed differs from the stored one, so the request goes out and the
        // server refuses it; the window stays open.
        type(pass, R.id.ProfileChangeOldPassField, "demo12");
        type(pass, R.id.ProfileChangeNewPassField, "secret77");
        type(pass, R.id.ProfileChangeConfPassField, "secret77");
        assertEquals("Wrong current password", toastAfter(() -> click(pass, R.id.ProfileChangePassConfirm)));
        assertEquals("demo123", account("demo").password);
        assertFalse(pass.isHidden());
    }

    // ------------------------------------------------------------------ J14 money, help, log out

    @Test
    public void addBalanceOpensThePayLinkAndNothingIsPaid() {
        // Topping up builds an order on the server and opens its pay page. A balance of 150.00
        // offers 185.00; the amount field is first emptied to check the fill-all-fields message.
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        AfterAuthController main = AfterAuthController.controller;
        profile.rootView.findViewById(R.id.ProfileAddBalance).performClick();
        settle();
        // A balance that is not a debt offers the month's total.
        assertEquals("185.00", text(profile.addBalanceFragment.getView(), R.id.ProfileAddBalanceSumField));
        type(profile.addBalanceFragment, R.id.ProfileAddBalanceSumField, "");
        click(profile.addBalanceFragment, R.id.ProfileAddBalConfirm);
        assertEquals("Заполните все поля", toast());

        // The typed -250 becomes an order amount of 25000: the sign is dropped and the sum
        // multiplied by 100.
        type(profile.addBalanceFragment, R.id.ProfileAddBalanceSumField, "-250");
        forgetStarted(main);
        click(profile.addBalanceFragment, R.id.ProfileAddBalConfirm);
        // The browser intent points at the server's pay page with the new order's id; the order
        // waits and the balance stays 150.00.
        Backend.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        synchronized (Backend.server.state) {
            State.Payment order = Backend.server.state.payments.get(Backend.server.state.payments.size() - 1);
            assertEquals(Backend.server.url() + "?loc=pay&order=" + order.id, browser.getDataString());
            assertEquals(25000, order.amount);
            assertEquals("wait", order.status);
            assertEquals("150.00", Backend.server.state.account("demo").balance);
        }
    }

    @Test
    public void aDebtIsShownRedAndOfferedAsTheSumToPay() {
        Backend.fresh();
        ProfileFragment profile = openProfile("debtor", "debt123");
        assertEquals("-35.50 грн", text(profile.rootView, R.id.ProfileBalanceField));
        assertEquals(profile.getResources().getColor(R.color.red),
                ((TextView) profile.rootView.findViewById(R.id.ProfileBalanceField)).getCurrentTextColor());
        profile.rootView.findViewById(R.id.ProfileAddBalance).performClick();
        settle();
        assertEquals("35.50", text(profile.addBalanceFragment.getView(), R.id.ProfileAddBalanceSumField));
    }

    @Test
    public void thePaymentHistoryListsTheStandInsPaymentsPageByPage() {
        // Payment history is paged 10 at a time; page one is full and page two has 3, so demo has
        // 13 payments.
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        profile.rootView.findViewById(R.id.ProfileHistoryPaymentsBut).performClick();
        settle();
        View window = profile.historyPaymentsFragment.getView();
        RecyclerView list = profile.historyPaymentsFragment.recyclerView;
        assertEquals("Страница 1 из 2", text(window, R.id.ProfileHistoryPageTitle));
        assertEquals(10, list.getAdapter().getItemCount());
        // Inserting at index 0 reverses the stored order, and the rows are compared against this
        // reversed list.
        List<State.Payment> mine = new ArrayList<>();
        synchronized (Backend.server.state) {
            for (State.Payment pay : Backend.server.state.payments) {
                if (pay.ownerId == Backend.server.state.account("demo").id) {
                    mine.add(0, pay);
                }
            }
        }
        assertEquals(mine.get(0).date.toLocalDate().toString(), rows(list, R.id.ProfileHistoryLineTitle).get(0));
        // Row 0 is a fee of 185 shown with a minus sign, and row 2 a top-up of 200 with a plus
        // sign.
        assertEquals("Сумма: -185", rows(list, R.id.ProfileHistoryLineSum).get(0));
        assertEquals("Сумма: +200", rows(list, R.id.ProfileHistoryLineSum).get(2));
        // A paid top-up has a receipt, which opens in the browser; a fee has none.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.receiptBut).getVisibility());
        // The receipt button of row 2 opens the receipt page for that payment's id.
        list.getChildAt(2).findViewById(R.id.receiptBut).performClick();
        assertEquals(Backend.server.url() + "?loc=receipt&id=" + mine.get(2).id,
                shadowOf(profile.getActivity()).getNextStartedActivity().getDataString());

        window.findViewById(R.id.ProfileHistoryNextPageBut).performClick();
        Backend.until(() -> "Страница 2 из 2".equals(text(window, R.id.ProfileHistoryPageTitle)));
        settle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(mine.get(10).date.toLocalDate().toString(), rows(list, R.id.ProfileHistoryLineTitle).get(0));

        // On page two the third row opens a details dialog: its title names the payment, the
        // message starts with the status and ends with the sum.
        list.getChildAt(2).performClick();
        AlertDialog row = profile.historyPaymentsFragment.dialogHistoryRow;
        assertTrue(row.isShowing());
        assertEquals("Balance top-up by card", shadowOf(row).getTitle().toString());
        assertTrue(shadowOf(row).getMessage().toString().startsWith("Статус: Оплачено"));
        assertTrue(shadowOf(row).getMessage().toString().endsWith("Сумма: 600 грн"));
    }

    @Test
    public void aHelpRequestReachesTheStandIn() {
        // An empty field is refused by the window. Spaces alone pass the window, but the server
        // answers that the message is empty and the window stays open; a real text closes it and
        // is stored with the login and Android as the platform.
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        profile.rootView.findViewById(R.id.ProfileHelpDeskBut).performClick();
        settle();
        click(profile.sendHelpFragment, R.id.ProfileSendHelpConfirm);
        assertEquals("Заполните все поля", toast());
        type(profile.sendHelpFragment, R.id.ProfileSendHelpField, "   ");
        assertEquals("The message is empty", toastAfter(() -> click(profile.sendHelpFragment, R.id.ProfileSendHelpConfirm)));
        assertFalse(profile.sendHelpFragment.isHidden());

        type(profile.sendHelpFragment, R.id.ProfileSendHelpField, "The van shows no position");
        click(profile.sendHelpFragment, R.id.ProfileSendHelpConfirm);
        Backend.until(() -> profile.sendHelpFragment.isHidden());
        synchronized (Backend.server.state) {
            assertEquals(1, Backend.server.state.helpRequests.size());
            State.HelpRequest request = Backend.server.state.helpRequests.get(0);
            assertEquals("The van shows no position", request.text);
            assertEquals("demo", request.login);
            assertEquals("Android", request.platform);
        }
    }

    @Test
    public void logOutClearsTheStoredSessionAndOpensSignIn() {
        Backend.fresh();
        ProfileFragment profile = openProfile("demo", "demo123");
        AfterAuthController main = AfterAuthController.controller;
        // Mode 0 is Context.MODE_PRIVATE; GPSOnline is the preference file that holds the token
        // and the other keys checked below.
        SharedPreferences stored = main.getSharedPreferences("GPSOnline", 0);
        assertTrue(stored.contains("token"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("demo"));

        profile.rootView.findViewById(R.id.ProfileChangeUserBut).performClick();
        settle();
        assertTrue(profile.exitDialog.isShowing());
        assertEquals("Вы уверены?", shadowOf(profile.exitDialog).getTitle().toString());
        profile.exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(profile.exitDialog.isShowing());
        assertFalse(main.isFinishing());
        assertTrue(stored.contains("token"));

        exit(profile);
        for (String key : new String[] {"token", "user_login", "userSettings", "trackerSettings", "firebaseConnected"}) {
            assertFalse(key, stored.contains(key));
        }
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("demo"));
        assertTrue(main.isFinishing());
        PreAuthController signInScreen = App.next(main, PreAuthController.class);
        assertEquals("", text(signInScreen.findViewById(R.id.PreAuthFragmentCont), R.id.AuthLoginField));
        assertTrue(signIn(signInScreen, "demo", "demo123"));
    }
}
