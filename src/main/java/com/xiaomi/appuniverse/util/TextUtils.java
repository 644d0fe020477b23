/*
 * Formats byte sizes, counts, dates and durations into localized display strings. It also offers
 * null-tolerant comparison, joining, trimming and HTML-to-styled-text helpers. The size and count
 * formatters share one pattern: pick a unit by comparing against fixed thresholds, format the
 * scaled value with String.format, then fill it into a string resource fetched through
 * AppGlobals.getContext(). The size formatters wrap their work in a Trace section that is ended on
 * every path, including the early return for negative input. Everything is static and holds no
 * state.
 */
package com.xiaomi.appuniverse.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TextUtils {
    private static final String TAG = "TextUtils";

    /**
     * Callback that writes diagnostic text to the supplied writer; dumpToString collects whatever
     * it prints.
     */
    public interface DumpTask {
        public void doDump(PrintWriter pw);
    }

    /**
     * Captures the task's output in memory and returns it. If the task or the writers throw, the
     * stack trace is printed and the literal text "null" is returned instead of partial output.
     */
    public static String dumpToString(DumpTask task) {
        String dumpInfo = "null";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            task.doDump(pw);
            pw.flush();
            pw.close();
            sw.close();
            dumpInfo = sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dumpInfo;
    }

    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        return android.text.TextUtils.equals(cs1, cs2);
    }

    /**
     * True if source matches at least one candidate under android.text.TextUtils.equals, so two
     * nulls count as equal. With no candidates the result is false.
     */
    public static boolean equalsAny(CharSequence source, CharSequence... others) {
        for (CharSequence other : others) {
            if (equals(source, other)) {
                return true;
            }
        }

        return false;
    }

    public static boolean equalsAny(CharSequence source, List<String> others) {
        for (CharSequence other : others) {
            if (equals(source, other)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses one decimal place, which only the gigabyte case applies.
     */
    public static String getByteString(long byteNum) {
        return getByteString(byteNum, 1);
    }

    /**
     * Picks a unit from thresholds of 1024 bytes, 1 MiB and 1 GiB and fills it into a resource
     * string. Flag is the number of decimal places, used only for gigabytes. Negative sizes yield
     * an empty string.
     */
    public static String getByteString(long byteNum, int flag) {
        Trace.beginSection("getByteString");
        String yStr = "";
        if (byteNum < 0) {
            Trace.endSection();
            return yStr;
        }

        // These defaults cover the band above 1024 bytes and up to 1 MiB, which shows "<1" with
        // the megabyte unit.
        int id = R.string.size_unit_megabyte;
        String value = "<1";
        try {
            if (byteNum > 1073741824L) {
                // For example, 1610612736 bytes with flag 1 gives "1.5" in the gigabyte unit.
                // Exactly 1073741824 bytes is not greater than the threshold, so it falls to the
                // megabyte branch as "1024". String.format uses the default locale, so the decimal
                // separator follows the device language.
                value = String.format("%." + flag + "f", ((double) byteNum * 1.0 / 1073741824L));
                id = R.string.size_unit_gigabyte;
            } else if (byteNum > 1048576L) {
                // Megabytes are floored to a whole number, so 1.9 MiB shows as "1".
                value = String.format("%d", (int) Math.floor((double) byteNum * 1.0 / 1048576L));
            } else if (byteNum <= 1024L) {
                // Sizes of 1024 bytes or less keep the "<1" value but switch to the kilobyte unit.
                id = R.string.size_unit_kilobyte;
            }

            yStr = AppGlobals.getContext().getString(id, value);
        } finally {
            Trace.endSection();
        }

        return yStr;
    }

    /**
     * Unlike getByteString, every unit gets flag decimal places and small sizes are shown in plain
     * bytes. For example, 1536 bytes with flag 1 gives "1.5" kilobytes, and 800 bytes gives "800"
     * bytes.
     */
    public static String getByteStringV2(long byteNum, int flag) {
        Trace.beginSection("getByteString");
        String yStr = "";
        if (byteNum < 0) {
            Trace.endSection();
            return yStr;
        }

        int id;
        String value;

        try {
            if (byteNum > 1073741824L) {
                value = String.format("%." + flag + "f", ((double) byteNum * 1.0 / 1073741824L));
                id = R.string.size_unit_gigabyte;
            } else if (byteNum > 1048576L) {
                value = String.format("%." + flag + "f", ((double) byteNum * 1.0 / 1048576L));
                id = R.string.size_unit_megabyte;
            } else if (byteNum > 1024L) {
                value = String.format("%." + flag + "f", ((double) byteNum * 1.0 / 1024L));
                id = R.string.size_unit_kilobyte;
            } else {
                value = String.valueOf(byteNum);
                id = R.string.size_unit_byte;
            }

            yStr = AppGlobals.getContext().getString(id, value);
        } finally {
            Trace.endSection();
        }

        return yStr;
    }

    /**
     * Uses the same thresholds and rounding as getByteString but with the _v2 unit resources. Any
     * exception from formatting or resource lookup is logged, and an empty string is returned.
     */
    public static String getByteStringV3(long byteNum, int flag) {
        Trace.beginSection("getByteString");
        String yStr = "";
        if (byteNum < 0) {
            Trace.endSection();
            return yStr;
        }

        int id = R.string.size_unit_megabyte_v2;
        String value = "<1";
        try {
            if (byteNum > 1073741824L) {
                value = String.format("%." + flag + "f", ((double) byteNum * 1.0 / 1073741824L));
                id = R.string.size_unit_gigabyte_v2;
            } else if (byteNum > 1048576L) {
                value = String.format("%d", (int) Math.floor((double) byteNum * 1.0 / 1048576L));
            } else if (byteNum > 1024L) {
                // Everything at or below 1 MiB shows "<1"; only sizes of 1024 bytes or less switch
                // to the kilobyte unit.
                value = "<1";
            } else {
                value = "<1";
                id = R.string.size_unit_kilobyte_v2;
            }

            yStr = AppGlobals.getContext().getString(id, value);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            Trace.endSection();
        }

        return yStr;
    }

    public static String getDateStringWithYear(long ms) {
        return DateUtils.formatDateTime(AppGlobals.getContext(), ms, DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Scales a download count into units of 10,000 or 100,000,000 using download-specific resource
     * strings. Flag sets the decimal places only in the lower half of each unit band.
     */
    public static String getDownloadNumberString(long num, int flag) {
        String value = String.valueOf(num);
        int id = R.string.unit_num_wan_download_low;
        if (num > 1000000000L) {
            // Integer division already truncates here, so 2345678901 yields "23" with no fraction.
            value = String.format("%d", (int) Math.floor(num / 100000000L));
            id = R.string.unit_num_billion_download;
        } else if (num > 100000000L) {
            // For example, 150000000 with flag 1 gives "1.5".
            value = String.format("%." + flag + "f", ((double) num * 1.0 / 100000000L));
            id = R.string.unit_num_billion_download;
        } else if (num > 100000L) {
            // For example, 123456 gives "12" in the 10,000 unit, while 54321 with flag 1 falls to
            // the next branch and gives "5.4".
            value = String.format("%d", (int) Math.floor(num / 10000L));
            id = R.string.unit_num_wan_download;
        } else if (num > 10000L) {
            value = String.format("%." + flag + "f", ((double) num * 1.0 / 10000L));
            id = R.string.unit_num_wan_download;
        } else if (num <= 1000L) {
            value = "<1000";
            id = R.string.unit_num_wan_download_low;
        } else {
            value = String.valueOf(num);
            id = R.string.unit_num_wan_download_low;
        }
        return AppGlobals.getContext().getString(id, value);
    }

    /**
     * Same bands and rounding as getDownloadNumberString but with the generic count resources.
     * Both the "<1000" case and the plain-number case use unit_num_cell.
     */
    public static String getDownloadNumberStringV2(long num, int flag) {
        String value = String.valueOf(num);
        int id = R.string.unit_num_cell;
        if (num > 1000000000L) {
            value = String.format("%d", (int) Math.floor(num / 100000000L));
            id = R.string.unit_num_billion;
        } else if (num > 100000000L) {
            value = String.format("%." + flag + "f", ((double) num * 1.0 / 100000000L));
            id = R.string.unit_num_billion;
        } else if (num > 100000L) {
            value = String.format("%d", (int) Math.floor(num / 10000L));
            id = R.string.unit_num_wan;
        } else if (num > 10000L) {
            value = String.format("%." + flag + "f", ((double) num * 1.0 / 10000L));
            id = R.string.unit_num_wan;
        } else if (num <= 1000L) {
            value = "<1000";
        } else {
            value = String.valueOf(num);
        }

        return AppGlobals.getContext().getString(id, value);
    }

    /**
     * Converts newlines to <br> before parsing, since HTML treats raw newlines as spaces. On API
     * 24 and above the legacy parse mode is passed explicitly. If parsing throws, including on
     * null content, the unparsed content is returned.
     */
    public static CharSequence getHtmlStyleText(String content) {
        CharSequence result = content;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(content.replaceAll("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(content.replaceAll("\n", "<br>"));
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to parse html: " + content);
        }

        return result;
    }

    /**
     * Counts of 10,000 or less come back as the plain number. Larger ones are scaled with flag
     * decimals; for example, 25000 with flag 1 gives "2.5" in the 10,000 unit.
     */
    public static String getNumberString(long num, int flag) {
        final String yStr = String.valueOf(num);

        String value;
        int id;

        if (num > 100000000L) {
            value = String.format("%." + flag + "f", ((double) num * 1.0 / 100000000L));
            id = R.string.unit_num_billion;
        } else if (num > 10000L) {
            value = String.format("%." + flag + "f", ((double) num * 1.0 / 10000L));
            id = R.string.unit_num_wan;
        } else {
            return yStr;
        }

        return AppGlobals.getContext().getString(id, value);
    }

    /**
     * Runs the HTML parser only when the text contains both "<" and ">", or any "&". Null or empty
     * input returns "".
     */
    public static CharSequence getOptHtmlStyleText(String content) {
        if (isEmpty(content)) {
            return "";
        } else if ((content.contains("<") && (content.contains(">"))) || content.contains("&")) {
            return getHtmlStyleText(content);
        } else {
            return content;
        }
    }

    /**
     * Styles only the first occurrence of partStr; if it is absent, the text is returned unstyled.
     * An empty partStr matches at index 0 and gets a zero-length span.
     */
    public static Spannable getPartSpannedSpannable(String sourceStr, String partStr,
                                                    CharacterStyle style) {
        Spannable result = new SpannableString(sourceStr);
        final int start = sourceStr.indexOf(partStr);
        if (start >= 0) {
            result.setSpan(style, start, start + partStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Formats the size with getByteStringV2, so rates under 1 KiB read in plain bytes.
     */
    public static String getSpeedString(Context context, long byteNum, int flag) {
        return context.getString(R.string.speed_unit_second, getByteStringV2(byteNum, flag));
    }

    public static String getTimeInDayString(long milliSeconds) {
        return getTimeString(milliSeconds, "HH:mm:ss");
    }

    /**
     * Negative durations get a leading "-" and are then formatted by their magnitude.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimeLengthString(long milliseconds) {
        String yStr = "";

        if (milliseconds < 0) {
            yStr += "-";
        }

        milliseconds = Math.abs(milliseconds);

        // Under a minute, shows seconds with milliseconds; for example, 1500 gives "01.500s".
        if (milliseconds < 60 * 1000) {
            yStr += getTimeLengthString(milliseconds, "ss.SSS's'");
        } else if (milliseconds < 24 * 3600 * 1000) {
            yStr += getTimeLengthString(milliseconds, "HH:mm:ss");
        } else {
            // Pattern letter D is the day of the year and is 1 on the epoch day, so one day is
            // subtracted first. For example, 90000000 ms (25 hours) becomes 3600000 and formats as
            // "1d 01:00:00".
            yStr += getTimeLengthString(milliseconds - 24 * 3600 * 1000, "D'd' HH:mm:ss");
        }
        return yStr;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeLengthString(long milliseconds, String pattern) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // In GMT the epoch is 00:00:00, so the fields read as elapsed time instead of being
            // shifted by the device time zone.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.format(new Date(milliseconds));
        } catch (Exception e1) {
            e1.printStackTrace();
            // An invalid pattern yields "--".
            return "--";
        }
    }

    public static long adjustInvalidTime(long timeMillis) {
        // Collapses every negative timestamp to -1, so callers can test a single sentinel.
        return timeMillis < 0 ? -1 : timeMillis;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeString(long milliseconds) {
        return getTimeString(milliseconds, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Formats in the device's default time zone, unlike getTimeLengthString. An invalid pattern
     * yields "--".
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimeString(long milliseconds, String pattern) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.format(new Date(milliseconds));
        } catch (Exception e1) {
            e1.printStackTrace();
            return "--";
        }
    }

    /**
     * True when every argument is null or empty; with no arguments it returns true.
     */
    public static boolean isAllEmpty(CharSequence... str) {
        for (CharSequence s : str) {
            if (!isEmpty(s)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isEmpty(CharSequence str) {
        return android.text.TextUtils.isEmpty(str);
    }

    /**
     * The check is case-insensitive, and null or any other text is not "false", so isFalse and
     * isTrue can both return false.
     */
    public static boolean isFalse(String stringValue) {
        return "false".equalsIgnoreCase(stringValue);
    }

    public static boolean isTrue(String stringValue) {
        return "true".equalsIgnoreCase(stringValue);
    }

    public static String join(CharSequence delimiter, Iterable tokens) {
        return android.text.TextUtils.join(delimiter, tokens);
    }

    /**
     * Skips null and empty tokens before joining; for example, join(",", "a", "", null, "b") gives
     * "a,b".
     */
    public static String join(CharSequence delimiter, CharSequence... tokens) {
        List<CharSequence> params = CollectionUtils.newArrayList();
        for (CharSequence sequence : tokens) {
            if (!isEmpty(sequence)) {
                params.add(sequence);
            }
        }
        return android.text.TextUtils.join(delimiter, params);
    }

    public static String join(CharSequence delimiter, Object[] objects) {
        return android.text.TextUtils.join(delimiter, objects);
    }

    /**
     * When source is longer than length, the result keeps length - 1 characters; for example,
     * ("abcdef", 4) gives "abc".
     */
    public static String lengthLimitedString(String source, int length) {
        return source.length() > length ? source.substring(0, length - 1) : source;
    }

    public static String nonNullString(String string) {
        return string == null ? "" : string;
    }

    /**
     * Strips any of trimChars from both ends, and returns the same instance when nothing was
     * removed.
     */
    public static String trim(String source, char[] trimChars) {
        final int last = source.length() - 1;
        int start = 0;
        int end = last;

        // skip leading trim chars
        leading:
        while (start <= end) {
            // The start <= end guard keeps charAt in range and makes an empty source skip both
            // loops. The labelled continue restarts the scan of trimChars after each removed
            // character.
            for (char ch : trimChars) {
                if (source.charAt(start) == ch) {
                    start++;
                    continue leading;
                }
            }
            break;
        }

        // skip trailing trim chars
        trailing:
        while (start <= end) {
            for (char ch : trimChars) {
                if (source.charAt(end) == ch) {
                    end--;
                    continue trailing;
                }
            }
            break;
        }

        // If every character is a trim char, start ends past end and substring returns "". For
        // example, "xx" trimmed of 'x' ends with start 2 and end 1.
        if (start == 0 && end == last) {
            return source;
        }
        return source.substring(start, end + 1);
    }

    /**
     * replaceAll takes a regex, but "-" outside a character class has no special meaning, so
     * "Wi-Fi" matches literally.
     */
    public static String wifiToWLAN(String text) {
        return text.replaceAll("Wi-Fi", "WLAN");
    }
}
