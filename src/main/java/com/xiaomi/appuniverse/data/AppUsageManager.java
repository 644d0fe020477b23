package com.xiaomi.appuniverse.data;

import android.text.format.DateUtils;

import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUsageStatsUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Usage of the installed apps (last use, launches, foreground time), adjusted by each app's install
 * time. The system's usage stats are read off the main thread and kept in memory and in the
 * app_usage table, which answers while the system gives nothing. Listeners hear of every reload.
 */
public class AppUsageManager {
    private static final String TAG = "AppUsageManager";

    /**
     * A loaded set older than this is read again by tryCheckAppUsages.
     */
    private static final long CHECK_INTERVAL = DateUtils.HOUR_IN_MILLIS;

    public interface AppUsageStatsListener {
        void onAppUsageStatsChanged();
    }

    private static final CopyOnWriteArraySet<AppUsageStatsListener> sListeners = new CopyOnWriteArraySet<>();
    private static volatile Map<String, AppUsageStat> sAppUsages;
    private static volatile long sLoadTime;
    private static volatile boolean sExpired = true;
    private static volatile boolean sLoading;

    public static void addListener(AppUsageStatsListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(AppUsageStatsListener listener) {
        sListeners.remove(listener);
    }

    /**
     * The next read loads the usage again.
     */
    public static void setExpired() {
        sExpired = true;
    }

    public static boolean isAllAppUsageWithInstallTimeAdjustReady() {
        return sAppUsages != null && !sExpired;
    }

    /**
     * Loads on a worker thread unless a load is running; listeners are told on the main thread.
     */
    public static void requestAllAppUsagesWithTimeAdjust() {
        if (sLoading) {
            return;
        }
        sLoading = true;
        ThreadUtils.runInAsyncTask(() -> {
            load();
            ThreadUtils.runOnMainThread(() -> {
                for (AppUsageStatsListener listener : sListeners) {
                    listener.onAppUsageStatsChanged();
                }
            });
        });
    }

    /**
     * Reloads in the background when the loaded set is expired or older than an hour.
     */
    public static void tryCheckAppUsages() {
        if (sExpired || System.currentTimeMillis() - sLoadTime > CHECK_INTERVAL) {
            requestAllAppUsagesWithTimeAdjust();
        }
    }

    /**
     * Blocks while loading when nothing current is loaded; call it off the main thread.
     */
    public static Map<String, AppUsageStat> getAllAppUsagesWithAdjustSync() {
        if (!isAllAppUsageWithInstallTimeAdjustReady()) {
            load();
        }
        return CollectionUtils.newHashMap(sAppUsages);
    }

    /**
     * Never blocks: answers what is loaded (empty before the first load) and asks for a load when
     * that is not current.
     */
    public static Map<String, AppUsageStat> getAllAppUsagesWithAdjust() {
        Map<String, AppUsageStat> appUsages = sAppUsages;
        if (!isAllAppUsageWithInstallTimeAdjustReady()) {
            requestAllAppUsagesWithTimeAdjust();
        }
        return appUsages == null ? CollectionUtils.newHashMap() : CollectionUtils.newHashMap(appUsages);
    }

    public static AppUsageStat getUsageWithAdjust(String packageName) {
        return getAllAppUsagesWithAdjust().get(packageName);
    }

    private static synchronized void load() {
        try {
            Map<String, AppUsageStat> appUsages = PkgUsageStatsUtils.loadAllPackageUsageStats();
            if (appUsages.isEmpty()) {
                // No usage from the system (no permission, or no data yet): take the stored set,
                // adjusted again by the current install times.
                List<AppUsageStat> stored = Db.MAIN.queryAll(AppUsageStat.class);
                for (AppUsageStat stat : stored) {
                    stat.init();
                    appUsages.put(stat.getPackageName(), stat);
                }
            } else {
                Db.MAIN.saveAll(appUsages.values());
            }
            sAppUsages = appUsages;
            sLoadTime = System.currentTimeMillis();
            sExpired = false;
        } catch (Exception e) {
            Log.e(TAG, "load app usages failed: " + e);
            if (sAppUsages == null) {
                sAppUsages = CollectionUtils.newHashMap();
            }
        } finally {
            sLoading = false;
        }
    }
}
