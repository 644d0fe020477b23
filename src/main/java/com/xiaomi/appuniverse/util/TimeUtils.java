/*
 * Formats, parses and compares wall-clock times, and schedules or cancels broadcast alarms.
 * Parsing runs through string2Date, string2Calendar and string2Millis, which return null, 0 or -1
 * on bad input instead of throwing; string2Millis reads text as GMT, while string2Date reads it in
 * the default zone. Day checks (isInToday, isInSameDay) all end in the Calendar overload, which
 * compares year and day-of-year in each calendar's own zone. getStartMillisInToday keeps the last
 * computed start of day in a static field and reuses it.
 */
package com.xiaomi.appuniverse.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.xiaomi.appuniverse.data.LanguageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    public static final String TAG = "TimeUtils";

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final String YYYY_MM_DD_HH_mm = "yyyy-MM-dd HH:mm";
    public static final String HH_mm_PATTERN = "HH:mm";
    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * Starts at 0, so the first getStartMillisInToday call always computes a value.
     */
    private static long sLastCalculateDayStartTime;

    public static void cancelAlarm(Context context, int requestCode, String action) {
        if (context == null) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }

        // The PendingIntent must be built with the same requestCode and action that setAlarm used,
        // or it will not match and nothing is cancelled.
        am.cancel(PendingIntent.getBroadcast(context, requestCode,
                new Intent(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Obtain formatted time using the Chinese locale.
     */
    public static String formatTime(String dataFormat, long date) {
        // The fixed locale only changes locale-sensitive text such as month or weekday names;
        // numeric patterns print the same in any locale.
        SimpleDateFormat sdf = new SimpleDateFormat(dataFormat, Locale.CHINA);
        return sdf.format(new Date(date));
    }

    public static String formatTimeByLocale(String dataFormat, long date) {
        SimpleDateFormat sdf = new SimpleDateFormat(dataFormat, Locale.getDefault());
        return sdf.format(new Date(date));
    }

    public static int getElapsedHours(long startTime) {
        if (startTime < 0) {
            return -1;
        }

        long elapse = System.currentTimeMillis() - startTime;
        // Integer division truncates, so 5399999 ms elapsed gives 1 hour.
        return (int) (elapse / DateUtils.HOUR_IN_MILLIS);
    }

    public static int getElapsedSeconds(long startTime, int timeInterval) {
        if (startTime < 0) {
            return -1;
        }

        // Elapsed milliseconds are first truncated to whole seconds.
        long elapse = (System.currentTimeMillis() - startTime) / DateUtils.SECOND_IN_MILLIS;
        // round down to a multiple of the interval
        elapse = timeInterval * (elapse / timeInterval);
        return (int) (elapse);
    }

    /**
     * get elapsed time in form of minutes
     *
     * @param startTime    when to start timing
     * @param timeInterval time interval in minutes; if timeInterval = 3 then return 3.6 as 3
     * @return elapsed time in minutes
     */
    public static int getElpasedMinutes(long startTime, int timeInterval) {
        if (startTime < 0) {
            return -1;
        }

        long elapse = (System.currentTimeMillis() - startTime) / DateUtils.MINUTE_IN_MILLIS;
        // round down to a multiple of the interval
        elapse = timeInterval * (elapse / timeInterval);
        // The long result is narrowed to int, so spans past Integer.MAX_VALUE minutes wrap.
        return (int) (elapse);
    }

    /**
     * Get the start time stamp of the day.
     */
    public static long getStartMillisInToday() {
        // The cached value is recomputed only once more than a full day has passed since the
        // cached start, so calls within the same day skip the Calendar work.
        if (System.currentTimeMillis() - sLastCalculateDayStartTime
                > DateUtils.DAY_IN_MILLIS) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            sLastCalculateDayStartTime = calendar.getTimeInMillis();
        }

        return sLastCalculateDayStartTime;
    }

    public static String getWeekStr(String dateStr) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The date string is parsed as GMT midnight, then read back in GMT.
        calendar.setTimeInMillis(string2Millis(dateStr, YYYY_MM_DD));
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                LanguageManager.get().getRealSystemLocale());
    }

    public static String getYYMMDD(long time) {
        return formatTime(YYYY_MM_DD, time);
    }

    public static long getZeroClockTimestamp(long time) {
        // Shifting by the zone's raw offset makes the remainder count from local midnight: with
        // offset 28800000 (UTC+8) and time 3600000, (3600000 + 28800000) % 86400000 = 32400000,
        // giving -28800000, which is local midnight as a UTC instant.
        return time - (time + TimeZone.getDefault().getRawOffset()) % DateUtils.DAY_IN_MILLIS;
    }

    public static boolean isInSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(time1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time2);
        return isInSameDay(cal1, cal2);
    }

    /**
     * The Calendar uses the default zone, so "today" means the device's local date.
     */
    public static boolean isInToday(long timeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);
        return isInToday(c);
    }

    public static String millis2String(final long millis, String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            pattern = DEFAULT_PATTERN;
        }
        // With a null or empty pattern this prints, for example, "2024-01-05 13:07:09".
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public static String number2Time(double time) {
        // The input is milliseconds and is truncated to whole seconds; 125500 becomes 125 s and is
        // printed as "2:05". Minutes are not capped at 59.
        long sconds = (long) (time / 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Duration duration = Duration.ofSeconds(sconds);
            long minute = duration.toMinutes();
            long second = duration.minusMinutes(minute).getSeconds();
            return minute + ":" + (second < 10 ? "0" + second : Long.toString(second));
        }
        // java.time.Duration is only used on API 26 and above; older devices get an empty string.
        return "";
    }

    public static String number2TwoDigitString(int number) {
        if (number >= 0 && number < 10) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    /**
     * Get remaining time of today.
     */
    public static long remainTimeOfToday(long realTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(YYYY_MM_DD,
                    Locale.getDefault());
            // Formatting to a date only and parsing it back yields local midnight of the same day.
            String ymd = sdf.format(realTime);
            Date date = sdf.parse(ymd);
            long zero = date.getTime();
            // Gives milliseconds left until the next midnight plus one; at 18:00 local time,
            // 86400000 - 64800000 + 1 = 21600001.
            return DateUtils.DAY_IN_MILLIS - (realTime - zero) + 1;
        } catch (Exception e) {
            Log.e(TAG, e);
        }

        // Reached only when formatting or parsing throws.
        return -1;
    }

    public static void setAlarm(Context context, int type, long triggerAtMillis, long interval, int requestCode, String action) {
        if (context == null) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }

        // FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent, so calling again
        // with the same requestCode and action reschedules the same alarm.
        am.setRepeating(type, triggerAtMillis, interval, PendingIntent.getBroadcast(context, requestCode,
                new Intent(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Get Calendar by default format.
     */
    public static Calendar string2Calendar(String time) {
        // A null pattern makes string2Date fall back to DEFAULT_PATTERN.
        return string2Calendar(time, null);
    }


    public static Date string2Date(String time, String pattern) {
        if (time == null || time.isEmpty()) {
            return null;
        }
        if (pattern == null || pattern.isEmpty()) {
            pattern = DEFAULT_PATTERN;
        }

        Date date = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            date = dateFormat.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when parsing fails, so callers must null-check.
        return date;
    }

    /**
     * Returns -1 on a parse failure. The text is read as GMT, so "2024-01-05" with YYYY_MM_DD
     * gives midnight UTC of that date.
     */
    public static long string2Millis(final String time, final String pattern) {
        long millis = -1;
        try {
            SimpleDateFormat iso8601DateFormat =
                    new SimpleDateFormat(pattern, LanguageManager.get().getRealSystemLocale());
            iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = iso8601DateFormat.parse(time);
            millis = date.getTime();
        } catch (ParseException e) {
            Log.e(TAG, e);
        }
        return millis;
    }

    public static long string2millis(String time) {
        Calendar cal = string2Calendar(time);
        // An unparseable or empty string yields 0, not -1 as in string2Millis.
        return cal != null ? cal.getTime().getTime() : 0;
    }

    /**
     * Get Calendar by special format.
     */
    public static Calendar string2Calendar(String time, String pattern) {
        Date date = string2Date(time, pattern);
        if (date == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static boolean isInToday(Calendar cal) {
        Calendar today = Calendar.getInstance();
        return isInSameDay(cal, today);
    }

    public static boolean isInToday(String dateString) {
        // The parsed calendar is in GMT, so its year and day-of-year are the date as written; the
        // "today" calendar it is compared with uses the default zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(string2Millis(dateString, YYYY_MM_DD));
        return isInToday(cal);
    }

    public static boolean isInSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
}
