package com.syrenor.spray.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats message times in the user's locale and 12/24-hour setting.
 */
public class DateUtils {

    public static final long HOUR_IN_MILLIS = 60 * 60 * 1000L;

    /**
     * Only the time for a date of today, else the short date and the time. Null gives "".
     */
    public static String getHourFromDate(Date date, Context context) {
        if (date == null) {
            return "";
        }
        if (isToday(date)) {
            return getOnlyHourFromDate(date, context);
        }
        return DateFormat.getDateFormat(context).format(date) + " " + getOnlyHourFromDate(date, context);
    }

    public static String getOnlyHourFromDate(Date date, Context context) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    private static boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
