/*
 * Base for IntentService subclasses that promotes the service to the foreground through
 * ServiceUtils on each start and drops foreground state on destroy. It supplies the default
 * notification and a notification id specific to the instance.
 */
package com.xiaomi.appuniverse.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;

import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.ServiceUtils;

public abstract class ForegroundIntentService extends IntentService implements ServiceUtils.IForegroundService {
    public final static String TAG = "ForegroundIntentService";

    /**
     * Subclasses that don't pass a name get TAG as the worker thread name.
     */
    public ForegroundIntentService() {
        super(TAG);
    }

    public ForegroundIntentService(String name) {
        super(name);
    }

    @Override
    public Notification getNotification() {
        return NotificationUtils.getDefaultForegroundServiceNotification();
    }

    @Override
    public int getNotificationId() {
        return NotificationUtils.getInstanceSpecifiedNotificationId(this);
    }

    @Override
    public void onDestroy() {
        ServiceUtils.stopForeground(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground promotion happens before super queues the intent for onHandleIntent.
        ServiceUtils.startForegroundIfNeeded(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
