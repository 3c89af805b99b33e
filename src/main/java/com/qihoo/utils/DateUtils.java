package com.qihoo.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The formatters are static and shared by every caller. Each use first resets the formatter's time
 * zone to the current default.
 */
public final class DateUtils
{
    private static final Pattern rfc1123Pattern;
    private static final Pattern ascTimePattern;
    private static final SimpleDateFormat isoDateFormat;
    private static final SimpleDateFormat monthDayFormat;
    private static final SimpleDateFormat yearFormat;
    private static final SimpleDateFormat monthFormat;
    private static final SimpleDateFormat monthDayFormatAlt;

    static
    {
        rfc1123Pattern =
                Pattern.compile("([0-9]{1,2})[- ]([A-Za-z]{3,9})[- ]([0-9]{2,4})[ ]([0-9]{1,2}:[0-9][0-9]:[0-9][0-9])");
        ascTimePattern =
                Pattern.compile("[ ]([A-Za-z]{3,9})[ ]+([0-9]{1,2})[ ]([0-9]{1,2}:[0-9][0-9]:[0-9][0-9])[ ]([0-9]{2,4})");
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // monthDayFormat and monthDayFormatAlt use the same pattern, so same-week and same-month
        // dates render alike.
        monthDayFormat = new SimpleDateFormat("M月dd日");
        yearFormat = new SimpleDateFormat("yyyy年");
        monthFormat = new SimpleDateFormat("M月");
        monthDayFormatAlt = new SimpleDateFormat("M月dd日");
    }

    /**
     * @param time The time to compare to today
     * @return true if time is in the same year as today or false
     * if time is not in today's year or time is -1.
     */
    public static boolean isSameYear(final long time) {
        // -1 means no time and always yields false. The comparison uses the default time zone.
        if (time != -1) {
            final Calendar now = Calendar.getInstance();
            final Calendar date = Calendar.getInstance();
            date.setTime(new Date(time));

            return (now.get(Calendar.YEAR) == date.get(Calendar.YEAR));
        } else {
            return false;
        }
    }

    /**
     * @param time The time to compare to today
     * @return true if time is today or false
     * if time is not today or time is -1.
     */
    public static boolean isToday(final long time) {
        if (time != -1) {
            final Calendar now = Calendar.getInstance();
            final Calendar date = Calendar.getInstance();
            date.setTime(new Date(time));

            return (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) &&
                    now.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    now.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH);
        } else {
            return false;
        }
    }

    /**
     * @param time The time to compare to today
     * @return true if time is yesterday, otherwise return false.
     */
    public static boolean isYesterday(final long time) {
        if (time != -1) {
            final Calendar now = Calendar.getInstance();
            // Steps the current date back one day so that year, month and day can be compared
            // directly. Month and year boundaries are handled too: on 1 January the comparison is
            // against 31 December.
            now.add(Calendar.DAY_OF_MONTH, -1);
            final Calendar date = Calendar.getInstance();
            date.setTime(new Date(time));

            return (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) &&
                    now.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    now.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH);
        } else {
            return false;
        }
    }

    /**
     * @param time The time to compare to today
     * @return true if time is in the same week as today, otherwise return false.
     */
    public static boolean isSameWeek(final long time) {
        if (time != -1) {
            final Calendar now = Calendar.getInstance();
            final Calendar date = Calendar.getInstance();
            date.setTime(new Date(time));

            // WEEK_OF_YEAR follows the default locale's first day of the week. Near year end, a
            // date in the other year can share a week number but still fails the year check.
            return (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) &&
                    now.get(Calendar.WEEK_OF_YEAR) == date.get(Calendar.WEEK_OF_YEAR);
        } else {
            return false;
        }
    }

    /**
     * @param time the time to compare to today
     * @return true if time is in the same month as today, otherwise return false.
     */
    public static boolean isSameMonth(final long time) {
        if (time != -1) {
            final Calendar now = Calendar.getInstance();
            final Calendar date = Calendar.getInstance();
            date.setTime(new Date(time));

            return (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) &&
                    now.get(Calendar.MONTH) == date.get(Calendar.MONTH);
        } else {
            return false;
        }
    }

    /**
     * Format the date relative to today: today, yesterday, day or month
     * for recent dates, otherwise a short format.
     */
    public static String formatDate(final Context context, final Date date) {
        String strDate = "";
        final long time = date.getTime();

        if (isToday(time)) {
            strDate = context.getString(R.string.global_date_today);
        } else if (isYesterday(time)) {
            strDate = context.getString(R.string.global_date_yesterday);
        } else if (isSameWeek(time)) {
            // The default zone can change while the app runs, so it is set on every call rather
            // than only when the formatter is built.
            monthDayFormatAlt.setTimeZone(TimeZone.getDefault());
            strDate = monthDayFormatAlt.format(date);
        } else if (isSameMonth(time)) {
            monthDayFormat.setTimeZone(TimeZone.getDefault());
            strDate = monthDayFormat.format(date);
        } else if (isSameYear(time)) {
            monthFormat.setTimeZone(TimeZone.getDefault());
            strDate = monthFormat.format(date);
        } else if (time < System.currentTimeMillis()) {
            strDate = context.getString(R.string.global_date_one_years_ago);
        } else {
            isoDateFormat.setTimeZone(TimeZone.getDefault());
            strDate = isoDateFormat.format(date);
        }

        return strDate;
    }
}
