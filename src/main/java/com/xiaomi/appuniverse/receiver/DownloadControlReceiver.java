/*
 * Relays each received broadcast to DownloadControlService: the intent is copied with its action,
 * data and extras, pointed explicitly at that service in this app's own package, and started
 * through ServiceUtils.startServiceAsync.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.service.DownloadControlService;
import com.xiaomi.appuniverse.util.ServiceUtils;

/**
 * Forwards broadcasts to DownloadControlService for callers that still reach it by broadcast
 */
@Deprecated
public class DownloadControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intent controlService = new Intent(intent);
        controlService.setComponent(new ComponentName(context, DownloadControlService.class));
        controlService.setPackage(context.getPackageName());
        ServiceUtils.startServiceAsync(controlService);
    }
}
