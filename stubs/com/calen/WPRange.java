// Stand-in for the com.calen date-widget library, which is not served: a text view showing a date
// range ("dd.MM.yyyy - dd.MM.yyyy"). Tapping it opens a dialog with a WPRangePicker; OK there
// stores the range, updates the text, tells the listener and closes the dialog. The default range
// is the last 7 days up to today.
package com.calen;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Calendar;

public class WPRange extends TextView {

    private Calendar startDate;
    private Calendar endDate;
    private final WPRangePicker picker;
    private final Dialog dialog;
    private WPRangePicker.WpOnRangeChanged listener;

    public WPRange(Context context, AttributeSet attrs) {
        super(context, attrs);
        endDate = Dates.today();
        startDate = Dates.today();
        startDate.add(Calendar.DAY_OF_MONTH, -6);

        picker = new WPRangePicker(context);
        picker.okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(picker);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.setRange(startDate, endDate);
                dialog.show();
            }
        });
        update();
    }

    private void confirm() {
        Calendar start = picker.getStart();
        Calendar end = picker.getEnd();
        if (start.after(end)) {
            Calendar swap = start;
            start = end;
            end = swap;
        }
        startDate = start;
        endDate = end;
        update();
        if (listener != null) {
            listener.datesChanged(picker, getStartDate(), getEndDate(), getLocalizeDate());
        }
        dialog.dismiss();
    }

    private void update() {
        picker.setRange(startDate, endDate);
        setText(getLocalizeDate());
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setOnDateChanged(WPRangePicker.WpOnRangeChanged listener) {
        this.listener = listener;
    }

    /** "yyyy-MM-dd" */
    public String getStartDate() {
        return Dates.format(startDate);
    }

    /** "yyyy-MM-dd" */
    public String getEndDate() {
        return Dates.format(endDate);
    }

    /** Takes "yyyy-MM-dd"; anything else keeps the current date. */
    public void setStartDate(String date) {
        Calendar c = Dates.parse(date);
        if (c != null) {
            startDate = c;
            update();
        }
    }

    /** Takes "yyyy-MM-dd"; anything else keeps the current date. */
    public void setEndDate(String date) {
        Calendar c = Dates.parse(date);
        if (c != null) {
            endDate = c;
            update();
        }
    }

    /** The range as shown to the user, "dd.MM.yyyy - dd.MM.yyyy". */
    public String getLocalizeDate() {
        return Dates.shortDate(startDate) + " - " + Dates.shortDate(endDate);
    }
}
