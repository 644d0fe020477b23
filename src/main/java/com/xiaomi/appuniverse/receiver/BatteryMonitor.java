/*
 * Caches battery status, level and temperature in static volatile fields so the getters return
 * them without querying the system on each call. The first getter call goes through ensureStart,
 * which registers a receiver for the sticky battery-changed broadcast and parses the returned
 * intent on the calling thread, so values are set before ensureStart returns. Later broadcasts
 * reach BatteryReceiver and are parsed again through ThreadUtils.runInAsyncTask, overwriting the
 * same fields.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.ThreadUtils;

/**
 * Helper for getting the battery status. A {@link BatteryReceiver} is registered on first use and
 * the sticky intent returned by the registration gives the initial status.
 */
public class BatteryMonitor {
    private static final String TAG = "BatteryMonitor";

    private static volatile boolean sIsInited;
    private static volatile boolean sFull;
    private static volatile boolean sCharging;
    // Battery level
    private static volatile int sLevel;
    // Battery temperature, measured in tenths of a degree Celsius.
    private static volatile int sTemperature;

    public static void ensureStart() {
        if (!sIsInited) {
            Context context = AppGlobals.getContext();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering for a sticky action returns the most recent sticky intent, or null if
            // there is none; a null intent leaves every field at its default of 0 or false.
            Intent batteryStatus = context.registerReceiver(new BatteryReceiver(), filter);
            // Execute onReceive synchronously to get the latest status
            onReceiveSync(batteryStatus);
            sIsInited = true;
        }
    }

    public static int getPowerLevel() {
        ensureStart();
        return sLevel;
    }

    public static int getTemperature() {
        ensureStart();
        return sTemperature;
    }

    public static boolean isCharging() {
        ensureStart();
        return sCharging;
    }

    /**
     * A status of BATTERY_STATUS_FULL leaves sCharging false, so sFull has to be checked as well.
     */
    public static boolean isChargingOrFull() {
        ensureStart();
        return sCharging || sFull;
    }

    public static void onReceive(final Intent intent) {
        ThreadUtils.runInAsyncTask(() -> onReceiveSync(intent));
    }

    private static void onReceiveSync(final Intent intent) {
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.equals(action, Intent.ACTION_BATTERY_CHANGED)) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            sCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            sFull = status == BatteryManager.BATTERY_STATUS_FULL;
            // The raw EXTRA_LEVEL value, not divided by EXTRA_SCALE, so it is a percentage only
            // when the scale is 100; a missing extra reads as 0.
            sLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            sTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        }
    }

    private static class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryMonitor.onReceive(intent);
        }
    }
}
