/*
 * Stores a few market flags and counters as ints in the ExtraSettings secure table through small
 * wrappers that log every read and write and swallow provider exceptions. Readers fall back to a
 * caller-given default when the key is absent and to a fixed value when the call throws. The count
 * setters read first and write only on a change.
 */
package com.xiaomi.appuniverse.data;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.Log;

import miui.provider.ExtraSettings;

public class SystemSettingsManager {
    /**
     * Default for the count reads, so an absent key reads as -1 and any count other than -1
     * differs from it and gets written.
     */
    private static final int DEFAULT_INT_VALUE = -1;
    public static final int FALSE_INT_VALUE = 0;
    private static final String MARKET_ACTIVE_PUSH_RECORD = "com.xiaomi.appuniverse.active_push_record";
    public static final String MARKET_NEED_START_JOB_FOR_NEW_ROM_USER = "com.xiaomi.appuniverse.start_job_for_new_rom_user";
    private static final String MARKET_NEED_UPDATE_APP_COUNT = "com.xiaomi.appuniverse.need_update_app_count";
    private static final String MARKET_NEED_UPDATE_GAME_COUNT = "com.xiaomi.appuniverse.need_update_game_count";
    private static final String TAG = "SystemSettingsManager";
    public static final int TRUE_INT_VALUE = 1;

    private SystemSettingsManager() {
    }

    private static int extraSettingsSecureGetInt(String key) {
        return extraSettingsSecureGetInt(key, DEFAULT_INT_VALUE);
    }

    private static int extraSettingsSecureGetInt(String key, int value) {
        try {
            value = ExtraSettings.Secure.getInt(AppGlobals.getContentResolver(), key, value);
        } catch (Exception e) {
            Log.e(TAG, "extraSettingsSecureGetInt failed, exception:" + e);
            // On failure the result is 0 regardless of the default passed in, so a failed read
            // looks like a stored 0, the same as FALSE_INT_VALUE.
            value = 0;
        }
        Log.i(TAG, "extraSettingsSecureGetInt key: " + key + ", value: " + value);
        return value;
    }

    private static long extraSettingsSecureGetLong(String key, long value) {
        try {
            value = ExtraSettings.Secure.getLong(AppGlobals.getContentResolver(), key, value);
        } catch (Exception e) {
            Log.e(TAG, "extraSettingsSecureGetLong failed, exception:" + e);
            // A failed long read yields -1 regardless of the default passed in.
            value = -1;
        }
        Log.i(TAG, "extraSettingsSecureGetLong key: " + key + ", value: " + value);
        return value;
    }

    private static void extraSettingsSecurePutInt(String key, int value) {
        try {
            // Write errors are only logged; callers get no signal that the value was not stored.
            ExtraSettings.Secure.putInt(AppGlobals.getContentResolver(), key, value);
        } catch (Exception e) {
            Log.e(TAG, "extraSettingsSecurePutInt failed, exception:" + e);
        }
        Log.i(TAG, "extraSettingsSecurePutInt key: " + key + ", value: " + value);
    }

    private static void extraSettingsSecurePutLong(String key, long value) {
        try {
            ExtraSettings.Secure.putLong(AppGlobals.getContentResolver(), key, value);
        } catch (Exception e) {
            Log.e(TAG, "extraSettingsSecurePutLong failed, exception:" + e);
        }
        Log.i(TAG, "extraSettingsSecurePutLong key: " + key + ", value: " + value);
    }

    public static boolean isMarketActivePushRecord() {
        // A missing key and a failed read both give 0, so the record counts as set only when 1 is
        // stored.
        return extraSettingsSecureGetInt(MARKET_ACTIVE_PUSH_RECORD, FALSE_INT_VALUE) == TRUE_INT_VALUE;
    }

    public static void putMarketNeedUpdateAppCount(int count) {
        // Skips the write when the stored value already matches, e.g. stored 3 and count 3. A
        // throwing read returns 0, so a count of 0 is then not written.
        if (extraSettingsSecureGetInt(MARKET_NEED_UPDATE_APP_COUNT) != count) {
            extraSettingsSecurePutInt(MARKET_NEED_UPDATE_APP_COUNT, count);
        }
    }

    public static void putMarketNeedUpdateGameCount(int count) {
        if (extraSettingsSecureGetInt(MARKET_NEED_UPDATE_GAME_COUNT) != count) {
            extraSettingsSecurePutInt(MARKET_NEED_UPDATE_GAME_COUNT, count);
        }
    }

    public static void setMarketActivePushRecord() {
        extraSettingsSecurePutInt(MARKET_ACTIVE_PUSH_RECORD, TRUE_INT_VALUE);
    }
}
