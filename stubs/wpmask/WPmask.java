// Stand-in for the wpmask phone-field library, which is not served: a phone-number field with a
// country picker. A row holds the country's flag (a plain colour), a thin delimiter, the country
// code and an edit field for the remaining digits. Tapping the flag opens a dialog that lists the
// countries; each row there carries its country code as tag (e.g. "48").
package wpmask;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WPmask extends LinearLayout {

    public ImageView Flag;
    public View Delimetr;
    public EditText PhoneNumberView;

    public Dialog countriesDialog;
    public LinearLayout MenuCountry_box;
    public View MenuCountry_border_delimeter;
    public LinearLayout MenuCountry_bottom;
    public TextView MenuCountry_bottom_button_close;

    private TextView codeView;
    private Country country;

    private static class Country {
        final String name;
        final String code;
        final int digits;
        final int color;

        Country(String name, String code, int digits, int color) {
            this.name = name;
            this.code = code;
            this.digits = digits;
            this.color = color;
        }
    }

    // Name, country code, digits after the code, flag colour. The first one is the default.
    private static final Country[] COUNTRIES = {
            new Country("Ukraine", "380", 9, Color.rgb(0, 87, 183)),
            new Country("Poland", "48", 9, Color.rgb(220, 20, 60)),
            new Country("Belarus", "375", 9, Color.rgb(0, 150, 60)),
            new Country("Israel", "972", 9, Color.rgb(0, 56, 184)),
            new Country("Turkey", "90", 10, Color.rgb(227, 10, 23)),
            new Country("Estonia", "372", 7, Color.rgb(0, 114, 206)),
            new Country("Latvia", "371", 8, Color.rgb(158, 48, 57)),
            new Country("Lithuania", "370", 8, Color.rgb(253, 185, 19)),
            new Country("Moldova", "373", 8, Color.rgb(0, 70, 174)),
            new Country("Georgia", "995", 9, Color.rgb(255, 0, 0)),
            new Country("Kazakhstan", "7", 10, Color.rgb(0, 175, 202)),
    };

    public WPmask(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Flag = new ImageView(context);
        LayoutParams flagParams = new LayoutParams(dp(40), LayoutParams.MATCH_PARENT);
        flagParams.setMargins(dp(8), dp(8), dp(8), dp(8));
        Flag.setLayoutParams(flagParams);
        Flag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                countriesDialog.show();
            }
        });
        addView(Flag);

        Delimetr = new View(context);
        Delimetr.setLayoutParams(new LayoutParams(dp(1), LayoutParams.MATCH_PARENT));
        Delimetr.setBackgroundColor(Color.LTGRAY);
        addView(Delimetr);

        codeView = new TextView(context);
        codeView.setPadding(dp(8), 0, dp(4), 0);
        addView(codeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        PhoneNumberView = new EditText(context);
        PhoneNumberView.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(PhoneNumberView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        buildCountriesDialog(context);
        setCountry(COUNTRIES[0]);
    }

    private void buildCountriesDialog(Context context) {
        MenuCountry_box = new LinearLayout(context);
        MenuCountry_box.setOrientation(VERTICAL);
        MenuCountry_box.setBackgroundColor(Color.WHITE);

        for (final Country c : COUNTRIES) {
            TextView row = new TextView(context);
            row.setText(c.name + "  +" + c.code);
            row.setTextColor(Color.BLACK);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            row.setTag(c.code);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCountry(c);
                    countriesDialog.dismiss();
                }
            });
            MenuCountry_box.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        MenuCountry_border_delimeter = new View(context);
        MenuCountry_border_delimeter.setBackgroundColor(Color.LTGRAY);
        MenuCountry_box.addView(MenuCountry_border_delimeter, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));

        MenuCountry_bottom = new LinearLayout(context);
        MenuCountry_bottom.setOrientation(HORIZONTAL);
        MenuCountry_bottom.setGravity(Gravity.END);
        MenuCountry_box.addView(MenuCountry_bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        MenuCountry_bottom_button_close = new TextView(context);
        MenuCountry_bottom_button_close.setText(android.R.string.cancel);
        MenuCountry_bottom_button_close.setPadding(dp(16), dp(12), dp(16), dp(12));
        MenuCountry_bottom_button_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                countriesDialog.dismiss();
            }
        });
        MenuCountry_bottom.addView(MenuCountry_bottom_button_close);

        countriesDialog = new Dialog(context);
        countriesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        countriesDialog.setContentView(MenuCountry_box);
    }

    private void setCountry(Country c) {
        country = c;
        Flag.setImageDrawable(new ColorDrawable(c.color));
        codeView.setText("+" + c.code);
    }

    private String typedDigits() {
        return PhoneNumberView.getText().toString().replaceAll("[^0-9]", "");
    }

    /** True when the digits typed after the code are exactly as many as the country needs. */
    public boolean isValid() {
        return typedDigits().length() == country.digits;
    }

    /** Country code followed by the typed digits, digits only, e.g. "380501234567". */
    public String getNumber() {
        return country.code + typedDigits();
    }

    /**
     * Takes a full number ("+", spaces and dashes allowed), picks the country with the longest code
     * the number starts with and puts the rest in the field. With no known code the country stays
     * and all digits go in the field.
     */
    public void setNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        Country found = null;
        for (Country c : COUNTRIES) {
            if (digits.startsWith(c.code) && (found == null || c.code.length() > found.code.length())) {
                found = c;
            }
        }
        if (found != null) {
            setCountry(found);
            digits = digits.substring(found.code.length());
        }
        PhoneNumberView.setText(digits);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
