// Stand-in for the com.calen date-widget library, which is not served: the range picker shown in
// WPRange's dialog. Two spinner date pickers (start, tagged "start"; end, tagged "end") and an OK
// button (tagged "ok"), in that order.
package com.calen;

import android.content.Context;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

public class WPRangePicker extends LinearLayout {

    public interface WpOnRangeChanged {
        void datesChanged(WPRangePicker rangePicker, String startDate, String endDate, String fullDate);
    }

    final DatePicker startPicker;
    final DatePicker endPicker;
    final Button okButton;

    WPRangePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);

        startPicker = newPicker(context, "start");
        endPicker = newPicker(context, "end");

        okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setTag("ok");
        addView(okButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private DatePicker newPicker(Context context, String tag) {
        DatePicker picker = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        picker.setTag(tag);
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }

    void setRange(Calendar start, Calendar end) {
        startPicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        endPicker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
    }

    Calendar getStart() {
        return Dates.of(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth());
    }

    Calendar getEnd() {
        return Dates.of(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth());
    }
}
