package com.xiaomi.appuniverse.data;

import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.subscribe.AutoDownloadScheduler;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.network.connection.NetworkException;
import com.xiaomi.appuniverse.service.WaitAndRetryService;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;

/**
 * Asks the server which subscribed apps are to be downloaded automatically, then lets
 * AutoDownloadScheduler install what is ready and schedule the next checks. Started by the auto
 * download jobs with the tag of the condition that fired; waits and retries while offline.
 */
public class CheckDownloadService extends WaitAndRetryService {
    private static final String TAG = "CheckDownloadService";
    private static final String EXTRA_TAG = "tag";

    public static void startService(String tag) {
        if (MarketUtils.isXSpace()) {
            return;
        }
        Intent intent = new Intent(AppGlobals.getContext(), CheckDownloadService.class);
        intent.putExtra(EXTRA_TAG, tag);
        AppGlobals.startService(intent);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected boolean tryDoWork(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_TAG);
        if (!ConnectivityManagerCompat.isConnected()) {
            Log.e(TAG, "[AutoDownload] isConnected: false");
            return retryLaterIfNeeded(intent);
        }
        stopRetry();
        try {
            // The check may last up to 30 s; the device stays awake for it.
            WakeLockManager.acquire(TAG, 30 * 1000L);
            AutoDownloadManager.getManager().checkDownloads();
        } catch (NetworkException e) {
            Log.e(TAG, "[AutoDownload] check downloads failed: " + e);
            return false;
        } finally {
            WakeLockManager.release(TAG);
        }
        AutoDownloadScheduler.onAutoDownloadChecked(tag);
        return false;
    }
}
