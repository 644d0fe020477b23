/*
 * Foreground service that shows a floating card window. Each start with extras passes the intent
 * to the shared FloatWindowManager to show the card. A start without extras, or a dismissal
 * reported by the window manager, stops the service.
 */
package com.xiaomi.appuniverse.service;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.xiaomi.appuniverse.ui.floatminicard.FloatWindowManager;

public class OverlayService extends ForegroundService implements FloatWindowManager.WindowDismissListener {

    private FloatWindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The window manager is fetched here so it is set before any onStartCommand call uses it.
        windowManager = FloatWindowManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Without extras there is nothing to show, so the service ends; START_NOT_STICKY keeps it
        // from being recreated after a kill.
        if (intent == null || intent.getExtras() == null) {
            stopSelf();
        } else {
            windowManager.showFloatCard(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards rotation and other configuration changes so the card can re-layout.
        if (windowManager != null) {
            windowManager.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onWindowDismissed() {
        // Ends the service once the card's window is gone.
        this.stopSelf();
    }
}
