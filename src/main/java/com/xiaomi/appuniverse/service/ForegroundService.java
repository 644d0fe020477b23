/*
 * Base for plain Service subclasses that promotes the service to the foreground through
 * ServiceUtils on each start and removes foreground state on destroy. It uses the default
 * notification and an id specific to the instance.
 */
package com.xiaomi.appuniverse.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.ServiceUtils;

public abstract class ForegroundService extends Service implements ServiceUtils.IForegroundService {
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
        // Promotion runs before the subclass's own start handling, which calls super first.
        ServiceUtils.startForegroundIfNeeded(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
