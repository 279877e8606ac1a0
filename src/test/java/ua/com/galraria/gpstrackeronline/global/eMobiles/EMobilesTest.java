/*
 * Tests the phone field built by eMobiles under Robolectric. Each test puts a 100-pixel-high
 * LinearLayout inside a FrameLayout that is the activity's content, builds eMobiles with a
 * starting phone and idles the main looper so the field is ready. It then checks three things: the
 * country code label, the masked national digits in the text field, and what getPhone returns.
 * getPhone gives the country digits without the plus, joined to the masked text, as in "380" and
 * "50 123-45-67" making "38050 123-45-67".
 */
package ua.com.galraria.gpstrackeronline.global.eMobiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J22: the phone field as the README's example builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class EMobilesTest {

    /**
     * Builds the same view tree as the first test; the idle runs whatever the constructor left
     * queued on the main looper, so callers get a field whose countryCode and textField are
     * already set.
     */
    private eMobiles open(String phone) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        LinearLayout fieldHolder = new LinearLayout(activity);
        root.addView(fieldHolder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
        activity.setContentView(root);
        eMobiles mobiles = new eMobiles(activity, root, fieldHolder, phone);
        shadowOf(Looper.getMainLooper()).idle();
        return mobiles;
    }

    @Test
    public void theReadmeExampleReadsTheNumberOnceTheFieldIsBuilt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout rootView = new FrameLayout(activity);
        LinearLayout fieldHolder = new LinearLayout(activity);
        rootView.addView(fieldHolder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
        activity.setContentView(rootView);
        String[] number = new String[1];

        eMobiles phone = new eMobiles(activity, rootView, fieldHolder, "380501234567");
        // Posting the read queues it on the main looper behind the constructor's queued work, so
        // it runs only at the idle below, once the field exists.
        fieldHolder.post(() -> {
            number[0] = phone.getPhone();
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("38050 123-45-67", number[0]);
        // The text field holds only the national part; the country digits live in countryCode and
        // are added back by getPhone.
        assertEquals("50 123-45-67", phone.field.textField.getText().toString());
    }

    @Test
    public void typedDigitsFollowTheCountryPatternAndComeBackWithTheCode() {
        eMobiles mobiles = open("");
        assertEquals("+380", mobiles.field.countryCode.getText().toString());

        // Thirteen digits are typed, but the default pattern "50 123-45-67" holds nine, so
        // "501234567" is kept and the trailing "8999" is dropped.
        mobiles.field.textField.setText("5012345678999");

        assertEquals("50 123-45-67", mobiles.field.textField.getText().toString());
        assertEquals("38050 123-45-67", mobiles.getPhone());
    }

    @Test
    public void setPhoneSelectsTheCountryOfItsCode() {
        eMobiles mobiles = open("");

        // The leading "48" is matched as a country code and the rest, "501234567", is masked to
        // "50 123-45-67", so getPhone returns "48" followed by that text.
        mobiles.setPhone("48501234567");

        assertEquals("pl", mobiles.getCurrentCountry().shortName);
        assertEquals("+48", mobiles.field.countryCode.getText().toString());
        assertEquals("4850 123-45-67", mobiles.getPhone());
    }

    @Test
    public void anUnknownCodeFallsBackToTheFirstCountryAndAnEmptyFieldGivesNothing() {
        // "999" matches no code, so the first country is chosen; with no digits left, getPhone
        // returns "" rather than the bare country code.
        eMobiles mobiles = open("999");

        assertEquals("ua", mobiles.getCurrentCountry().shortName);
        assertEquals("", mobiles.getPhone());
    }

    @Test
    public void aPickedCountryRemasksTheDigits() {
        eMobiles mobiles = open("380501234567");

        // The country at index 2 has a seven-digit pattern, so the nine digits "501234567" already
        // in the field are re-masked as "501-23-45" and "67" falls away.
        mobiles.countrySelected(2);

        assertEquals("+372", mobiles.field.countryCode.getText().toString());
        assertEquals("501-23-45", mobiles.field.textField.getText().toString());
    }
}
