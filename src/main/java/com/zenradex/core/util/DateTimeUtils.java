package com.zenradex.core.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeUtils {

    /**
     * Today's dates show the time only, older ones the date.
     */
    public static String getDateString(Date date) {
        if (DateUtils.isToday(date.getTime()))
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * The distance between now and the date in its largest whole unit ("3 hours", "2 days"), or,
     * unless durationOnly, the platform's relative phrase ("in 3 hours", "2 days ago").
     */
    public static String getRelativeDateString(Date date, boolean durationOnly) {
        long now = System.currentTimeMillis();
        if (!durationOnly)
            return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS).toString();
        long span = Math.abs(date.getTime() - now);
        if (span >= DateUtils.DAY_IN_MILLIS)
            return plural(span / DateUtils.DAY_IN_MILLIS, "day");
        if (span >= DateUtils.HOUR_IN_MILLIS)
            return plural(span / DateUtils.HOUR_IN_MILLIS, "hour");
        return plural(Math.max(1, span / DateUtils.MINUTE_IN_MILLIS), "minute");
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }
}
