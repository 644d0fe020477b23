package com.xiaomi.appuniverse.data;

import android.content.Context;
import android.os.PowerManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Partial wake locks by key, so that an install, a download or a check keeps the CPU awake while
 * it runs. Each lock has a timeout, so a release that never comes cannot keep the device awake.
 * Acquiring a key again renews its timeout; releasing an unknown key does nothing.
 */
public class WakeLockManager {
    private static final String TAG = "WakeLockManager";

    private static final Map<String, PowerManager.WakeLock> sWakeLocks = new HashMap<>();

    public static synchronized void acquire(String key, long timeoutMs) {
        PowerManager.WakeLock wakeLock = sWakeLocks.get(key);
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) AppGlobals.getContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "appuniverse:" + key);
            wakeLock.setReferenceCounted(false);
            sWakeLocks.put(key, wakeLock);
        }
        wakeLock.acquire(timeoutMs);
        Log.i(TAG, "acquire " + key + " for " + timeoutMs + "ms");
    }

    public static synchronized void release(String key) {
        PowerManager.WakeLock wakeLock = sWakeLocks.remove(key);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.i(TAG, "release " + key);
        }
    }
}
