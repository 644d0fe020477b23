package com.xiaomi.appuniverse.data;

import android.text.format.DateUtils;

import com.xiaomi.appuniverse.business_core.subscribe.AutoDownloadScheduler;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.PrefUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton for the levels of automatic download: which conditions (charge, timer,
 * idle, lock screen ...) are active now, from the last start and complete-all times kept in
 * preferences. The twin of UpdateLevelManager for auto download.
 */
public class AutoDownloadLevelManager {
    /**
     * Volatile, so the double-checked locking in getManager() publishes a fully built instance.
     */
    private static volatile AutoDownloadLevelManager sInstance;
    private long mLastCompleteAllTime;
    private long mLastStartTime;

    public static class LevelConfig implements Comparable<LevelConfig> {
        public String condition;
        public int sinceLastStart = 2;
        public int sinceLastCompleteAll = 2;
        public int start;
        public int end;
        public double chance = 1.0;

        /**
         * Orders ascending by sinceLastStart, then by sinceLastCompleteAll.
         */
        public int compareTo(LevelConfig another) {
            int afterSinceLastStart = sinceLastStart - another.sinceLastStart;
            if (afterSinceLastStart != 0) {
                return afterSinceLastStart;
            }
            return sinceLastCompleteAll - another.sinceLastCompleteAll;
        }
    }

    public static AutoDownloadLevelManager getManager() {
        if (sInstance == null) {
            synchronized (AutoDownloadLevelManager.class) {
                if (sInstance == null) {
                    sInstance = new AutoDownloadLevelManager();
                }
            }
        }
        return sInstance;
    }

    private AutoDownloadLevelManager() {
        long nowTime = System.currentTimeMillis();
        mLastStartTime = PrefUtils.getLong("auto_download_last_start", 0L);
        mLastCompleteAllTime = PrefUtils.getLong("auto_download_last_complete_all", 0L);

        // A stored time in the future, as after the clock moved back, is treated as never set.
        if (mLastStartTime > nowTime) {
            mLastStartTime = 0;
        }
        if (mLastCompleteAllTime > nowTime) {
            mLastCompleteAllTime = 0;
        }
        // Never started: both times start now, so each level waits its full sinceLast hours.
        if (mLastStartTime == 0) {
            mLastStartTime = mLastCompleteAllTime = nowTime;
            PrefUtils.setLong("auto_download_last_start", mLastStartTime);
            PrefUtils.setLong("auto_download_last_complete_all", mLastCompleteAllTime);
        }
    }

    private boolean isChargeCondition(String condition) {
        return "charge".equals(condition) || "lockScreenWhenCharge".equals(condition);
    }

    /**
     * Charge conditions count on every device; the others not on devices that download only while
     * charging.
     */
    private boolean isAllowedOnDevice(String condition) {
        return isChargeCondition(condition)
                || !ClientConfig.get().autoDownloadOnlyWhenChargeDevices.contains(Client.getDevice());
    }

    // condition: can be activated in future
    public Set<String> getCanActiveConditions() {
        Set<String> result = new HashSet<>();
        for (LevelConfig levelConfig : ClientConfig.get().autoDownloadLevelList) {
            if (isAllowedOnDevice(levelConfig.condition)) {
                result.add(levelConfig.condition);
            }
        }
        return result;
    }

    /**
     * The time the last auto download check stored (0 before the first).
     */
    public long getLastCheckTime() {
        return PrefUtils.getLong("auto_download_check_time", 0L, PrefUtils.PrefFile.APP_AUTO_DOWNLOAD);
    }

    public long getLevelStartTime(LevelConfig config) {
        // The earlier of the two thresholds, never before now.
        return Math.max(Math.min(mLastStartTime + (long) config.sinceLastStart * DateUtils.HOUR_IN_MILLIS,
                        mLastCompleteAllTime + (long) config.sinceLastCompleteAll * DateUtils.HOUR_IN_MILLIS),
                System.currentTimeMillis());
    }

    public long getNextCheckOrInstallInterval() {
        return ClientConfig.get().autoDownloadCheckInterval * DateUtils.HOUR_IN_MILLIS;
    }

    // condition: activated at now
    public boolean isConditionActivated(String condition) {
        for (LevelConfig levelConfig : ClientConfig.get().autoDownloadLevelList) {
            if (levelConfig.condition != null && levelConfig.condition.equals(condition)
                    && getLevelStartTime(levelConfig) <= System.currentTimeMillis()
                    && isAllowedOnDevice(condition)) {
                return true;
            }
        }
        return false;
    }

    public void onCompleteAllAutoDownload() {
        // Finishing everything restarts both clocks; onStartAutoDownload restarts only the start
        // clock.
        mLastStartTime = mLastCompleteAllTime = System.currentTimeMillis();
        PrefUtils.setLong("auto_download_last_start", mLastStartTime);
        PrefUtils.setLong("auto_download_last_complete_all", mLastCompleteAllTime);
        AutoDownloadScheduler.rescheduleAll();
    }

    public void onStartAutoDownload() {
        mLastStartTime = System.currentTimeMillis();
        PrefUtils.setLong("auto_download_last_start", mLastStartTime);
        AutoDownloadScheduler.rescheduleAll();
    }
}
