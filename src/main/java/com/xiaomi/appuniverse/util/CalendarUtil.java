/*
 * Small date helpers that read Calendar fields in the default time zone. Time-based lookups reuse
 * one Calendar per thread, and getUserAge parses year-month strings to compute an age in whole
 * years.
 */
package com.xiaomi.appuniverse.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {
    /**
     * Each thread gets its own instance because Calendar is mutable; getCalendar resets its time
     * on every use.
     */
    private static ThreadLocal<Calendar> sCalendar = new ThreadLocal<Calendar>();

    private static Calendar getCalendar() {
        return getCalendar(System.currentTimeMillis());
    }

    public static int getDay() {
        Calendar calendar = getCalendar();
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getHour(long time) {
        Calendar calendar = getCalendar(time);
        // The result is 0 to 23 in the default time zone.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Parses a yyyy-MM string. On a ParseException the trace is printed and 0 is returned.
     */
    public static int getUserAge(String dateStr) {
        Date date;
        int age = 0;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
        try {
            date = simpleDateFormat.parse(dateStr);
            calendar.setTime(date);
            int year = date != null ? calendar.get(Calendar.YEAR) : 0;
            int month = date != null ? calendar.get(Calendar.MONTH) : 0;
            Calendar current = Calendar.getInstance();
            int yearNow = current.get(Calendar.YEAR);
            int monthNow = current.get(Calendar.MONTH);
            int yearDiff = yearNow - year;
            if (yearDiff <= 0) {
                yearDiff = 0;
            }
            // Subtracts one year while this year's month has not reached the birth month. For
            // example, a year difference of 20, birth month index 7 and current month index 2 give
            // 19.
            age = monthNow - month < 0 ? yearDiff - 1 : yearDiff;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return age;
    }

    private static Calendar getCalendar(long time) {
        Calendar calendar = sCalendar.get();
        if (sCalendar.get() == null) {
            calendar = Calendar.getInstance();
            sCalendar.set(calendar);
        }
        calendar.setTimeInMillis(time);
        return calendar;
    }
}
