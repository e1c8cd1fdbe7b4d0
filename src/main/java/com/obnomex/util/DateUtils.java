package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

    /** Sets the calendar to 00:00:00.000 of its day. */
    public static void normalizeToDayStart(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** The start of the date's day, in the default time zone. */
    public static Date normalizeToDayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        normalizeToDayStart(c);
        return c.getTime();
    }
}
