/*
 * Base click listener whose subclasses call checkPerformClickEnable to drop clicks within 500 ms
 * of the last accepted one. The timestamp is static, shared by every listener.
 */
package com.xiaomi.appuniverse.ui;

import android.os.SystemClock;
import android.view.View;

public abstract class OnThrottleClickListener implements View.OnClickListener {
    private static long lastClickTimeMillis = 0;
    private static long TIME_INTERVAL = 500;

    protected boolean checkPerformClickEnable() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTimeMillis <= TIME_INTERVAL) {
            return false;
        }
        lastClickTimeMillis = now;
        return true;
    }
}
