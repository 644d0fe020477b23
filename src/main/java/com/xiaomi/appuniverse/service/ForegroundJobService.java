/*
 * Gives JobService subclasses the same foreground handling as the other base services: promotion
 * through ServiceUtils on start, removal on destroy, the default notification and an id specific
 * to the instance.
 */
package com.xiaomi.appuniverse.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.ServiceUtils;

/**
 * JobService exists from API 21, which matches this annotation.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class ForegroundJobService extends JobService implements ServiceUtils.IForegroundService {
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
        // Foreground state is removed before the superclass tears the service down.
        ServiceUtils.stopForeground(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceUtils.startForegroundIfNeeded(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
