// Stand-in for the com.calen date-widget library, which is not served: a date picker (a calendar
// under a Material-based theme; today by default). Every date change made by the user is reported
// to the listener; setCurrentDate is not reported.
package com.calen;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class WPDatePicker extends DatePicker {

    public interface WpOnDateChanged {
        /** nextGMT is 00:00 GMT of the chosen day, date is "yyyy-MM-dd". */
        void dateChanged(WPDatePicker datePicker, Calendar nextGMT, String date);
    }

    private WpOnDateChanged listener;
    private boolean settingDate = false;

    public WPDatePicker(Context context) {
        // The theme's date picker style: the calendar with a Material-based theme.
        super(context);
        Calendar today = Dates.today();
        init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                new OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        if (settingDate || listener == null) {
                            return;
                        }
                        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        gmt.clear();
                        gmt.set(year, month, day);
                        listener.dateChanged(WPDatePicker.this, gmt, getStringDate());
                    }
                });
    }

    public void setOnDateChanged(WpOnDateChanged listener) {
        this.listener = listener;
    }

    /** "yyyy-MM-dd" */
    public String getStringDate() {
        return Dates.format(Dates.of(getYear(), getMonth(), getDayOfMonth()));
    }

    /** Takes "yyyy-MM-dd"; anything else keeps the current date. */
    public void setCurrentDate(String date) {
        Calendar c = Dates.parse(date);
        if (c == null) {
            return;
        }
        settingDate = true;
        updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        settingDate = false;
    }
}
