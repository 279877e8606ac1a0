// Part of the stand-in for the com.calen date-widget library, which is not served: the date
// helpers its views share. Dates are "yyyy-MM-dd", times "HH:mm".
package com.calen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class Dates {

    private Dates() {
    }

    /** Today at 00:00 in the default time zone. */
    static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** A new calendar at 00:00 of the given day. */
    static Calendar of(int year, int month, int day) {
        Calendar c = today();
        c.set(year, month, day);
        return c;
    }

    /** "yyyy-MM-dd" */
    static String format(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** "HH:mm" */
    static String formatTime(Calendar c) {
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** "dd.MM.yyyy" */
    static String shortDate(Calendar c) {
        return String.format(Locale.US, "%02d.%02d.%04d",
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /** Parses "yyyy-MM-dd" to 00:00 of that day, or returns null when it is not such a date. */
    static Calendar parse(String s) {
        if (s == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        try {
            Date d = f.parse(s);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            return c;
        } catch (ParseException e) {
            return null;
        }
    }
}
