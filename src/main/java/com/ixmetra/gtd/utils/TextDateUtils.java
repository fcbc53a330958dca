/*
 * Formats millisecond timestamps as text through shared SimpleDateFormat patterns, and computes
 * local-midnight boundaries for day and month checks. getDay and getMonths zero the time fields of
 * a Calendar set to now, then step it by days or by months; isToday compares against two getDay
 * results. getMonthName switches to a Polish month table when the default language is Polish.
 * getTitleFor maps a screen type to a string resource id.
 */
package com.ixmetra.gtd.utils;

import com.ixmetra.gtd.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TextDateUtils {


    private static final String[] monthsPL = {
            "Styczeń", "Luty", "Marzec", "Kwiecień",
            "Maj", "Czerwiec", "Lipiec", "Sierpień",
            "Wrzesień", "Październik", "Listopad", "Grudzień",
    };
    private static String[] weekDayPL = {
            "Poniedziałek", "Wtorek", "Środa", "Czwartek",
            "Piątek", "Sobota", "Niedziela"
    };


    /**
     * Each pattern's locale is taken once, when the class loads. The date-time pattern keeps four
     * spaces between date and time, and getTimestamp uses it too.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd    HH:mm", Locale.getDefault());
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dateMonthFormatter = new SimpleDateFormat("yyyy, MMM", Locale.getDefault());
    private static final SimpleDateFormat dateWeekDayFormatter = new SimpleDateFormat("EEE", Locale.getDefault());
    private static final SimpleDateFormat monthDayFormatter = new SimpleDateFormat("dd", Locale.getDefault());
    private static final SimpleDateFormat monthFormatter = new SimpleDateFormat("MMM", Locale.getDefault());

    public static String getMonthFormatted(long date) {
        return monthFormatter.format(date);
    }

    public static String getDateFormatted(long date) {
        return dateFormatter.format(date);
    }

    public static String getDateTimeFormatted(long date) {
        return dateTimeFormatter.format(date);
    }

    /**
     * A due_date of 0 counts as unset and gives false. Otherwise the result is true once the
     * current instant has passed due_date, so an earlier hour today counts and a later one does
     * not.
     */
    public static boolean isBeforeTodayNow(long due_date) {
        boolean result = false;
        if (due_date != 0L) {

            Calendar c = Calendar.getInstance();
            long now = c.getTime().getTime();
            if (now > due_date) {
                result = true;
            }
        }

        return result;
    }

    public static boolean isToday(long due_date) {
        // Half-open range from today's midnight to tomorrow's midnight: 23:59 today is in, 00:00
        // tomorrow is out.
        return due_date >= getDay(0) && due_date < getDay(1);
    }

    // returns midnight of today shifted by the given number of days
    public static long getDay(int plus) {


        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Adding days rolls over month and year, so getDay(1) on December 31 gives midnight on
        // January 1 of the next year, and getDay(-1) gives yesterday's midnight.
        c.add(Calendar.DAY_OF_WEEK, plus);
        return c.getTime().getTime();
    }

    public static long[] getMonths() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Moves to January 1 of the current year, so the twelve entries are the first-of-month
        // midnights from January through December of this year.
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);

        long[] arr = new long[12];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = c.getTimeInMillis();
            c.add(Calendar.MONTH, 1);
        }
        return arr;

    }


    public static String getMonthName(long milis) {
        // For Polish, Calendar.MONTH (0 for January) indexes monthsPL and only the name is
        // returned. Otherwise the "yyyy, MMM" pattern gives the year and a short month name.
        if (Locale.getDefault().getLanguage().equals("pl")) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(milis);
            return monthsPL[c.get(Calendar.MONTH)];
        } else {
            return dateMonthFormatter.format(milis);
        }


    }


    public static String cutPrzecinek(String string) {
        // Removes at most one trailing comma: "a,b,," becomes "a,b,".
        return string.endsWith(",") ? string.substring(0, string.length() - 1) : string;
    }

    public static String getWeekDayFormatted(long date) {
        return dateWeekDayFormatter.format(date);

    }


    public static int getTitleFor(EnumScreenType screenType) {
        // A screen type with no case below leaves the result at 0, and a null argument throws when
        // the switch reads it.
        int title = 0;

        switch (screenType) {
            case HOME:
                title = R.string.app_name;
                break;
            case INBOX:
                title = R.string.l_inbox;
                break;

            case TODAY:
                title = R.string.l_today;
                break;

            case NEXT:
                title = R.string.l_nxt_actions;
                break;

            case WAITING:
                title = R.string.l_waiting_for;
                break;
            case SCHEDULED:
                title = R.string.l_sched_tasks;
                break;

            case SOMEDAY:
                title = R.string.l_someday;
                break;
            case REF:
                title = R.string.l_reference;
                break;
            case ALL:
                title = R.string.l_all;
                break;
            case MANAGE:
                title = R.string.l_manage;
                break;
            case TRASH:
                title = R.string.l_trash;
                break;
            case COMPLETED:
                title = R.string.l_completed;
                break;

        }


        return title;

    }


    public static String getTimestamp() {
        return dateTimeFormatter.format(new Date());
    }

    public static String getDayOfMonth(long due_date) {
        return monthDayFormatter.format(due_date);
    }

    public static String getTimeFormatted(long date) {
        return timeFormatter.format(date);
    }

    /**
     * Drops seconds and milliseconds before comparing, so 10:15:59.999 and 10:15:00.000 are equal,
     * while 10:15:59 and 10:16:00 are not.
     */
    public static boolean equalsToMinutes(long d1, long d2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(d1);
        c1.set(Calendar.MILLISECOND, 0);
        c1.set(Calendar.SECOND, 0);

        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(d2);
        c2.set(Calendar.MILLISECOND, 0);
        c2.set(Calendar.SECOND, 0);

        return c1.compareTo(c2) == 0;


    }

}
