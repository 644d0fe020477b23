/*
 * Handles the region-changed broadcast by storing the new region through Client.setSystemRegion
 * and then passing it to every callback in a static set. Once added, a callback stays registered;
 * the copy-on-write set ignores duplicates and iterates over a snapshot, so a callback added
 * during a notification is not called in that round.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives system region changes and notifies the registered callbacks
 */
public class BaseSystemInfoMonitor extends BroadcastReceiver {
    private static final String EXTRA_REGION = "region";

    private static Set<SystemInfoChangedCallback> callbacks = new CopyOnWriteArraySet<>();

    public static void registerCallback(SystemInfoChangedCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public interface SystemInfoChangedCallback {
        void onRegionChanged(String region);
    }

    /**
     * No-op implementation so subclasses override only the callbacks they need.
     */
    public static abstract class AbsSystemInfoChangedCallback implements SystemInfoChangedCallback {
        @Override
        public void onRegionChanged(String region) {
        }
    }

    protected void notifyRegionChanged(String region) {
        for (SystemInfoChangedCallback callback : callbacks) {
            callback.onRegionChanged(region);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (TextUtils.equals(intent.getAction(), "miui.intent.action.MIUI_REGION_CHANGED")) {
            String region = intent.getStringExtra(EXTRA_REGION);
            // The region, null when the extra is absent, is stored before any callback runs.
            Client.setSystemRegion(region);
            notifyRegionChanged(region);
        }
    }
}
