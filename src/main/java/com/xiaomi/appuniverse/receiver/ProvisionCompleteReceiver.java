/*
 * After the device-setup-complete broadcast, waits on a new thread for the default home app to be
 * in the foreground and then repeatedly re-sends desktop download-progress broadcasts for every
 * DownloadInstallInfo. KeepAliveService is acquired under the tag thread_provision before the wait
 * and released with the same tag afterwards.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.business_core.downloadinstall.DesktopProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.data.ActiveAppManager;
import com.xiaomi.appuniverse.data.KeepAliveService;
import com.xiaomi.appuniverse.model.DesktopProgressAppInfo;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;

/**
 * 设备开机引导完成广播
 */
public class ProvisionCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "ProvisionCompleteReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "-onReceive provision- " + intent);
        // A plain Thread is used because the wait can last minutes and onReceive has to return
        // quickly.
        Thread thread = new Thread(new ProvisionCompleteThread());
        thread.start();
    }



    public static class ProvisionCompleteThread implements Runnable {
        private static final String TAG = "thread_provision";

        //默认桌面包名
        private final static String LAUNCHER_PKG = Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE;
        /**
         * Poll counter; with the post-increment check num++ <= 300 the loop body runs at most 302
         * times, sleeping about one second each time.
         */
        private int num = 0;

        @Override
        public void run() {
            KeepAliveService.acquire("thread_provision", 5 * 60 * 1000L);
            Log.i(TAG, "provision thread start");
            do {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt only prints a stack trace, and polling goes on.
                    e.printStackTrace();
                }
                if (ActiveAppManager.isForegroundExactly(LAUNCHER_PKG)) {
                    // Ten rounds, each sleeping three seconds first, give about thirty seconds of
                    // repeated broadcasts.
                    for (int i = 0; i < 10; i++) {
                        sendDownloadProgressBroadCast();
                    }
                    break;
                }
            } while (num++ <= 5 * 60);
            KeepAliveService.release(TAG);
        }

        private void sendDownloadProgressBroadCast() {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for (DownloadInstallInfo info : DownloadInstallInfo.getAll()) {
                DesktopProgressAppInfo desktopProgressAppInfo = DesktopProgressManager.getManager().findOrCreate(info.appId);
                Log.i(ProvisionCompleteReceiver.TAG, "provision broadcast desktop:" + info.displayName);
                DesktopProgressManager.getManager().sendDownloadProgressBroadCast(desktopProgressAppInfo);
            }
        }
    }

}
