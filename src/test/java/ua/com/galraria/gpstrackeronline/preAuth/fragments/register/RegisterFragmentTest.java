/*
 * Tests registration of a phone number from the sign-in screen through three steps: the number,
 * the code the server sends to it, then name, mail and a password, after which the main screen
 * opens. The default +380 country code plus nine typed digits gives the account's login, such as
 * "380501112299". Codes are read back from Backend.server.state by number. Out-of-reach runs swap
 * in a fresh server after each failure.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import server.State;
import ua.com.galraria.gpstrackeronline.App;
import ua.com.galraria.gpstrackeronline.Backend;
import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;
import wpmask.WPmask;

/**
 * J2: registering a new phone number: number, code, password, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fragments change after queued work runs, so each view is waited for before use.
     */
    private static <T extends View> T view(PreAuthController screen, int id) {
        Backend.until(() -> screen.findViewById(id) != null);
        return screen.findViewById(id);
    }

    /** Opens registration from sign-in and sends the number typed after the default code. */
    private static PreAuthController sendNumber(String digits) {
        PreAuthController screen = App.launch();
        view(screen, R.id.AuthRegisterBut).performClick();
        ((WPmask) view(screen, R.id.RegisterWPMASK)).PhoneNumberView.setText(digits);
        screen.findViewById(R.id.RegisterEnterBut).performClick();
        return screen;
    }

    /** With the server out of reach, the button's request shows the error and frees the form again. */
    private void outOfReach(PreAuthController screen, int button) {
        Backend.unreachable();
        screen.findViewById(button).performClick();
        Backend.until(() -> context.getString(R.string.texnicalError).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(button).isEnabled());
        ShadowToast.reset();
        Backend.fresh();
    }

    @Test
    public void aNewNumberIsRegisteredAndThenSignsIn() {
        Backend.fresh();
        // Nine digits after the default +380 make the login "380501112299" used below.
        PreAuthController screen = sendNumber("501112299");

        EditText code = view(screen, R.id.ConfirmRegisterCodeField);
        // The code the server sent for that full number, typed as a user would.
        code.setText(Backend.server.state.lastCode("380501112299"));
        screen.findViewById(R.id.ConfirmRegisterConfirmBut).performClick();

        ((EditText) view(screen, R.id.EndRegisterNameField)).setText("Ivan");
        ((EditText) screen.findViewById(R.id.EndRegisterMailField)).setText("ivan@example.com");
        ((EditText) screen.findViewById(R.id.EndRegisterNewPassField)).setText("secret7");
        ((EditText) screen.findViewById(R.id.EndRegisterConfPassField)).setText("secret7");
        screen.findViewById(R.id.EndRegisterConfirmBut).performClick();
        // A started activity shows that registration ended in sign-in and the main screen was
        // launched.
        Backend.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertNotNull(App.next(screen, AfterAuthController.class));

        synchronized (Backend.server.state) {
            // The account is stored under the full number and carries the name and password from
            // the last step.
            State.Account account = Backend.server.state.account("380501112299");
            assertEquals("secret7", account.password);
            assertEquals("Ivan", account.name);
            assertEquals(account.token(), context.getSharedPreferences("GPSOnline", Context.MODE_PRIVATE)
                    .getString("token", null));
        }
    }

    @Test
    public void anIncompleteNumberShowsFillNumber() {
        Backend.fresh();
        // Five digits are short of the nine the pattern needs, so fillNumber is shown.
        PreAuthController screen = sendNumber("50111");
        Backend.until(() -> true);

        assertEquals(context.getString(R.string.fillNumber), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.findViewById(R.id.RegisterEnterBut));
        synchronized (Backend.server.state) {
            // No code was sent for any number, so the incomplete number never reached the server.
            assertTrue(Backend.server.state.lastCodes.isEmpty());
        }
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() {
        Backend.fresh();
        PreAuthController screen = sendNumber("501112299");

        EditText code = view(screen, R.id.ConfirmRegisterCodeField);
        // "0000" is not the code sent, so the server refuses it and the code screen stays.
        code.setText("0000");
        screen.findViewById(R.id.ConfirmRegisterConfirmBut).performClick();
        Backend.until(() -> "Wrong or expired code".equals(ShadowToast.getTextOfLatestToast()));

        assertNotNull(screen.findViewById(R.id.ConfirmRegisterCodeField));
    }

    @Test
    public void aServerOutOfReachShowsTheErrorAtEachStepAndTheStepCanBeTakenAgain() {
        Backend.fresh();
        PreAuthController screen = App.launch();
        view(screen, R.id.AuthRegisterBut).performClick();
        ((WPmask) view(screen, R.id.RegisterWPMASK)).PhoneNumberView.setText("501112299");
        outOfReach(screen, R.id.RegisterEnterBut);

        // The server is reachable again, so the same click now opens the code screen.
        screen.findViewById(R.id.RegisterEnterBut).performClick();
        ((EditText) view(screen, R.id.ConfirmRegisterCodeField)).setText("1234");
        outOfReach(screen, R.id.ConfirmRegisterConfirmBut);

        // the fresh server has forgotten the code: back, and the number again
        screen.onBackPressed();
        ((WPmask) view(screen, R.id.RegisterWPMASK)).PhoneNumberView.setText("501112299");
        screen.findViewById(R.id.RegisterEnterBut).performClick();
        ((EditText) view(screen, R.id.ConfirmRegisterCodeField)).setText(Backend.server.state.lastCode("380501112299"));
        screen.findViewById(R.id.ConfirmRegisterConfirmBut).performClick();
        ((EditText) view(screen, R.id.EndRegisterNameField)).setText("Ivan");
        ((EditText) screen.findViewById(R.id.EndRegisterMailField)).setText("ivan@example.com");
        ((EditText) screen.findViewById(R.id.EndRegisterNewPassField)).setText("secret7");
        ((EditText) screen.findViewById(R.id.EndRegisterConfPassField)).setText("secret7");
        // The last step fails the same way and its button is enabled again.
        outOfReach(screen, R.id.EndRegisterConfirmBut);
    }

    @Test
    public void theCodeIsConfirmedForTheNumberItWasSentToThoughTheFieldChangedMeanwhile() {
        Backend.fresh();
        PreAuthController screen;
        // The code request is sent while the state lock is held; the user backs out and types
        // another number before the server can answer.
        synchronized (Backend.server.state) {
            screen = sendNumber("501112299");
            screen.onBackPressed();
            view(screen, R.id.AuthRegisterBut).performClick();
            ((WPmask) view(screen, R.id.RegisterWPMASK)).PhoneNumberView.setText("501113399");
        }

        ((EditText) view(screen, R.id.ConfirmRegisterCodeField)).setText(Backend.server.state.lastCode("380501112299"));
        screen.findViewById(R.id.ConfirmRegisterConfirmBut).performClick();
        assertNotNull(view(screen, R.id.EndRegisterNameField));
    }
}
