// Stand-in for the com.calen date-widget library, which is not served: a text view showing a date
// (today by default), either in full with weekday and month name or short as "dd.MM.yyyy".
// Tapping it opens a DatePickerDialog.
package com.calen;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public class WPDate extends TextView {

    private Calendar value = Dates.today();
    private boolean printFullDate = true;

    public WPDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        value = Dates.of(year, month, day);
                        update();
                    }
                }, value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        update();
    }

    private void update() {
        if (printFullDate) {
            setText(DateFormat.getDateInstance(DateFormat.FULL).format(value.getTime()));
        } else {
            setText(Dates.shortDate(value));
        }
    }

    public void setPrintFullDate(boolean printFullDate) {
        this.printFullDate = printFullDate;
        update();
    }

    public void setDate(Calendar date) {
        value = Dates.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        update();
    }

    /** Takes "yyyy-MM-dd"; anything else (e.g. "-" for no date) keeps the current date. */
    public void setDate(String date) {
        Calendar c = Dates.parse(date);
        if (c != null) {
            value = c;
            update();
        }
    }

    /** "yyyy-MM-dd" */
    public String getStringDate() {
        return Dates.format(value);
    }
}
