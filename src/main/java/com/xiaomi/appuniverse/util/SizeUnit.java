package com.xiaomi.appuniverse.util;

import android.os.Environment;
import android.os.StatFs;

import com.xiaomi.appuniverse.common.compat.SettingsCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Sizes of the device's memory and internal storage, and their display text. Storage is shown in
 * units of 1000 (as the system's storage screen does) and RAM in units of 1024.
 */
public class SizeUnit {
    private static final String TAG = "SizeUnit";

    public static final long UNIT_K_1000 = 1000L;

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Bytes as text in the largest unit that keeps the number at 1 or more, with at most one
     * decimal: getUnit(12_500_000_000L, 1000) gives "12.5GB", getUnit(8L << 30, 1024) gives "8GB".
     */
    public static String getUnit(long size, long unitBase) {
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= unitBase && unit < UNITS.length - 1) {
            value /= unitBase;
            unit++;
        }
        String number = String.format(Locale.US, "%.1f", value);
        if (number.endsWith(".0")) {
            number = number.substring(0, number.length() - 2);
        }
        return number + UNITS[unit];
    }

    /**
     * How many whole units the size holds: getUnitSize(size, 1048576) is the size in MB.
     */
    public static long getUnitSize(long size, long unit) {
        return unit <= 0 ? 0 : size / unit;
    }

    /**
     * Total bytes of the internal storage (the data partition).
     */
    public static long getTotalMemorySpace() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "statfs failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Bytes of the internal storage apps can still use.
     */
    public static long getAvailableSpace() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "statfs failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Free internal storage in whole percent; 0 when the total is unknown.
     */
    public static int getFreeSizePercent() {
        long total = getTotalMemorySpace();
        if (total <= 0) {
            return 0;
        }
        return (int) (getAvailableSpace() * 100 / total);
    }

    /**
     * Bytes of junk files the system cleaner last found (its normal, not deep, scan), as it
     * publishes them in the secure settings; 0 when it has published nothing.
     */
    public static long getGarbageSize() {
        return Math.max(0, SettingsCompat.Secure.getLong("key_garbage_normal_size", 0));
    }

    /**
     * The device's RAM in bytes, from MemTotal in /proc/meminfo; 0 when it can't be read.
     */
    public static long getTotalPhysicalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    String kiloBytes = line.substring("MemTotal:".length()).replace("kB", "").trim();
                    return Long.parseLong(kiloBytes) * 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "read meminfo failed: " + e.getMessage());
        }
        return 0;
    }
}
