// Stand-in for the com.calen date-widget library, which is not served: a text view showing a date
// and a time ("dd.MM.yyyy HH:mm", today 00:00 by default). Tapping it opens a DatePickerDialog and,
// once a date is set, a 24-hour TimePickerDialog.
package com.calen;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class WPDateTime extends TextView {

    private final Calendar value = Dates.today();

    public WPDateTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
        update();
    }

    private void pickDate() {
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                value.set(year, month, day);
                update();
                pickTime();
            }
        }, value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime() {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                setTime(hour, minute);
            }
        }, value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE), true).show();
    }

    private void update() {
        setText(Dates.shortDate(value) + " " + Dates.formatTime(value));
    }

    public void setTime(int hour, int minute) {
        value.set(Calendar.HOUR_OF_DAY, hour);
        value.set(Calendar.MINUTE, minute);
        update();
    }

    /** "yyyy-MM-dd" */
    public String getStringDate() {
        return Dates.format(value);
    }

    /** "HH:mm" */
    public String getTime() {
        return Dates.formatTime(value);
    }
}
