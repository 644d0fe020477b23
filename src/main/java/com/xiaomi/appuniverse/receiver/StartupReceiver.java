/*
 * Runs start-up scheduling when its broadcast arrives: self update, app auto updates and auto
 * downloads are each scheduled unless MarketUtils.isXSpace is true, and app updates also need
 * MarketUtils.needCheckUpdate. It then may post a background deletion of cached image files whose
 * names start with thirdparty_. The intent's action is not checked, so any broadcast delivered
 * here triggers the same work.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.subscribe.AutoDownloadScheduler;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateScheduler;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateService;
import com.xiaomi.appuniverse.common.image.ImageFetcher;
import com.xiaomi.appuniverse.data.ActiveAppManager;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.io.File;
import java.io.FilenameFilter;

public class StartupReceiver extends BroadcastReceiver {

    private static final String PREF_KEY_DELETE_OLD_CACHE = "last_delete_cache_image_time";
    private static final String TAG = "StartupReceiver";

    private static void addAppAutoDownloads() {
        if (MarketUtils.isXSpace()) {
            return;
        }

        AutoDownloadScheduler.tryScheduleAutoDownloadInMainProcess();
    }

    private static void addAppAutoUpdates() {
        if (MarketUtils.isXSpace()) {
            return;
        }

        if (!MarketUtils.needCheckUpdate()) {
            return;
        }

        AutoUpdateScheduler.tryScheduleUpdateInMainProcess();
    }

    private static void addMarketAutoUpdates() {
        if (MarketUtils.isXSpace()) {
            return;
        }

        SelfUpdateService.schedule();
    }

    private void tryDeleteOldCachedImages() {
        final long lastDeleteCacheTime = System.currentTimeMillis();
        // A missing key defaults to the current time, which makes the difference 0, so no deletion
        // happens on that call.
        long lastDeleteTime = PrefUtils.getLong(
            PREF_KEY_DELETE_OLD_CACHE,
            lastDeleteCacheTime,
            new PrefUtils.PrefFile[0]);

        // clean up at most once every 7 days
        if (lastDeleteCacheTime - lastDeleteTime > 7 * 24 * 60 * 60 * 1000 &&
            !ActiveAppManager.isActiveApp(AppGlobals.getContext().getPackageName())) {

            // The threshold is 604,800,000 ms. For example, a stored time 8 days old gives
            // 691,200,000 ms and deletion runs, unless ActiveAppManager reports this app's own
            // package as active.
            ThreadUtils.runInAsyncTask(new Runnable() {
                @Override
                public void run() {
                    // delete cached third-party images
                    File cacheDir = ImageFetcher.getImageFetcher().getImageCacheDir();
                    if (cacheDir != null
                        && cacheDir.exists()) {
                        // Only entries prefixed thirdparty_ are removed; list returns null if the
                        // directory cannot be read, and the check below covers that.
                        String[] list = cacheDir.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return filename.startsWith("thirdparty_");
                            }
                        });
                        if (list != null && list.length > 0) {
                            for (String filename : list) {
                                FileUtils.remove(cacheDir.getAbsolutePath() + "/" + filename);
                            }
                        }
                    }
                }
            });

            // Stored as soon as the task is posted, not after it finishes, so a deletion that
            // fails is next tried only after another 7 days.
            PrefUtils.setLong(PREF_KEY_DELETE_OLD_CACHE, lastDeleteCacheTime);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All three schedulers run on the broadcast thread before the cache check; only the file
        // deletion is moved to a background task.
        Log.i(TAG, "boot up complete ==========================================");

        addMarketAutoUpdates();
        addAppAutoUpdates();
        addAppAutoDownloads();

        tryDeleteOldCachedImages();
    }
}
