package com.xiaomi.appuniverse.data.networkstats;

import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reports on the recorded data usage events: the events of one day, the bytes per tag of a day,
 * the check of a day's total against its limit, the check that no traffic ran before the user
 * agreement allowed it, and dumps to a writer or a file.
 */
public class DataUsageOutputer {
    private static final String TAG = "DataUsageOutputer";

    /**
     * A day in which the app moves more than this is logged as out of limit.
     */
    private static final long DAILY_LIMIT_BYTES = 500L * 1024 * 1024;

    public static List<DataUsageEvent> getEventsInDay(List<DataUsageEvent> events, Calendar date) {
        List<DataUsageEvent> result = new ArrayList<>();
        Calendar eventDate = Calendar.getInstance();
        for (DataUsageEvent event : events) {
            eventDate.setTimeInMillis(event.getTime());
            if (eventDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                    && eventDate.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                result.add(event);
            }
        }
        return result;
    }

    private static long getTotalBytes(List<DataUsageEvent> events) {
        long total = 0;
        for (DataUsageEvent event : events) {
            total += event.getBytes();
        }
        return total;
    }

    /**
     * Bytes per tag, sorted by tag; events without a tag count under "unknown".
     */
    private static Map<String, Long> getBytesByTag(List<DataUsageEvent> events) {
        Map<String, Long> bytesByTag = new TreeMap<>();
        for (DataUsageEvent event : events) {
            String tag = TextUtils.isEmpty(event.getTag()) ? "unknown" : event.getTag();
            Long bytes = bytesByTag.get(tag);
            bytesByTag.put(tag, (bytes == null ? 0 : bytes) + event.getBytes());
        }
        return bytesByTag;
    }

    public static void checkDataUsageOutOfLimit(List<DataUsageEvent> inDayEvents) {
        long total = getTotalBytes(inDayEvents);
        if (total > DAILY_LIMIT_BYTES) {
            Log.toDisk.e(TAG, "data usage out of limit: " + total + " bytes in a day, "
                    + getBytesByTag(inDayEvents));
        }
    }

    /**
     * Traffic saved while the user agreement does not allow network access breaks the agreement;
     * each such event is logged.
     */
    public static void checkCtaViolated(List<DataUsageEvent> events) {
        if (UserAgreement.allowConnectNetwork()) {
            return;
        }
        for (DataUsageEvent event : events) {
            Log.toDisk.e(TAG, "network access before user agreement: " + event.getUrl());
        }
    }

    public static void printDailyReportToLog(Calendar date, List<DataUsageEvent> inDayEvents) {
        Log.toDisk.i(TAG, "data usage of " + TextUtils.getTimeString(date.getTimeInMillis(), "yyyy-MM-dd")
                + ": " + getTotalBytes(inDayEvents) + " bytes in " + inDayEvents.size() + " requests");
        for (Map.Entry<String, Long> entry : getBytesByTag(inDayEvents).entrySet()) {
            Log.toDisk.i(TAG, "  " + entry.getKey() + ": " + entry.getValue() + " bytes");
        }
    }

    /**
     * Totals per tag of every recorded event, for dumpsys.
     */
    public static void dump(PrintWriter writer) {
        List<DataUsageEvent> events = DataUsageRecorder.getInstance().getEvents();
        writer.println();
        writer.println("Data usage: " + getTotalBytes(events) + " bytes in " + events.size() + " requests");
        for (Map.Entry<String, Long> entry : getBytesByTag(events).entrySet()) {
            writer.println("  " + entry.getKey() + ": " + entry.getValue() + " bytes");
        }
    }

    /**
     * Writes every recorded event, one line each, to the file; a failed write is logged.
     */
    public static void dumpDetailToFile(File file) {
        List<DataUsageEvent> events = Db.TRAFFIC.queryAll(DataUsageEvent.class);
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            for (DataUsageEvent event : events) {
                writer.println(TextUtils.getTimeString(event.getTime()) + " " + event.getTag() + " "
                        + event.getBytes() + " " + event.getUrl());
            }
        } catch (IOException e) {
            Log.e(TAG, "dumpDetailToFile failed: " + e);
        }
    }
}
