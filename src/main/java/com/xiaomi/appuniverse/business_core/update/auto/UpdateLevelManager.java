/*
 * Keeps three persisted timestamps (last update check, last install start and last complete-all)
 * in a lazily created singleton. It derives from them which update level conditions are open now.
 * Each LevelConfig from ClientConfig gives the hours after the last start and after the last
 * complete-all at which its condition opens. getLevelStartTime combines those hours, and
 * getActivatedConditions filters by that time and by the charge-only device list. onStartUpdate
 * and onCompleteAllUpdate persist new install times and reschedule auto updates, while
 * onUpdateChecked only re-reads the stored check time.
 */
package com.xiaomi.appuniverse.business_core.update.auto;

import android.text.format.DateUtils;

import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.TimeUtils;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class UpdateLevelManager {
    private static final String TAG = "UpdateLevelManager";

    /**
     * volatile so the double-checked creation in getManager publishes a fully constructed
     * instance.
     */
    private static volatile UpdateLevelManager sInstance;
    private long mLastCheckTime;
    private long mLastCompleteAllTime;
    private long mLastStartInstallTime;

    public static class LevelConfig implements Comparable<LevelConfig> {
        public static final int DEFAULT_MINUTE_START = 0;
        public static final int DEFAULT_MINUTE_END = 60;
        public String condition;
        public int sinceLastStart = 2;
        public int sinceLastCompleteAll = 2;
        public int start;
        public int end;
        public int startMinute = DEFAULT_MINUTE_START;
        public int endMinute = DEFAULT_MINUTE_END;
        public double chance = 1.0;
        public int triggerTime;

        /**
         * Hours from start to end, wrapping past midnight: start 22 and end 2 give 24 + 2 - 22 =
         * 4, and equal hours give 0.
         */
        public int getHourDuration() {
            return end >= start ? end - start : 24 + end - start;
        }

        // ex:1925_2108_180 startHH startMM _ endHH endMM _ triggerTime
        public String getPersonalUpdateTimerString() {
            // Produces the three-field form that onUserPresent splits on underscores: start and
            // end as HHMM, then the delay in seconds.
            return TimeUtils.number2TwoDigitString(start) + TimeUtils.number2TwoDigitString(startMinute)
                    + "_" + TimeUtils.number2TwoDigitString(end) + TimeUtils.number2TwoDigitString(endMinute)
                    + "_" + triggerTime;
        }

        public boolean isDefaultMinute() {
            if (DEFAULT_MINUTE_START == startMinute && DEFAULT_MINUTE_END == endMinute) {
                return true;
            }
            return false;
        }

        /**
         * Orders levels by smaller sinceLastStart first, with ties broken by smaller
         * sinceLastCompleteAll.
         */
        public int compareTo(LevelConfig another) {
            int afterSinceLastStart = sinceLastStart - another.sinceLastStart;
            if (afterSinceLastStart != 0) {
                return afterSinceLastStart;
            }
            return sinceLastCompleteAll - another.sinceLastCompleteAll;
        }
    }

    public static void dump(PrintWriter pw) {
        pw.println();
        pw.println("Update Status");
        pw.println("LastCheckTime: " + TextUtils.getTimeString(getManager().mLastCheckTime));
        pw.println("LastStartInstallTime: " + TextUtils.getTimeString(getManager().mLastStartInstallTime));
        pw.println("LastCompleteAllTime: " + TextUtils.getTimeString(getManager().mLastCompleteAllTime));
    }

    public static UpdateLevelManager getManager() {
        if (sInstance == null) {
            synchronized (UpdateLevelManager.class) {
                if (sInstance == null) {
                    sInstance = new UpdateLevelManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Loads the timestamps and zeroes any that lie ahead of the current clock, so a zeroed check
     * time lets the next interval test pass.
     */
    private UpdateLevelManager() {
        long nowTime = System.currentTimeMillis();
        mLastCheckTime = PrefUtils.getLong("update_check_time", 0L, PrefUtils.PrefFile.APP_UPDATE);
        mLastStartInstallTime = PrefUtils.getLong("auto_update_last_start", 0L);
        mLastCompleteAllTime = PrefUtils.getLong("auto_update_last_complete_all", 0L);

        if (mLastCheckTime > nowTime) {
            mLastCheckTime = 0;
        }

        if (mLastStartInstallTime > nowTime) {
            mLastStartInstallTime = 0;
        }

        if (mLastCompleteAllTime > nowTime) {
            mLastCompleteAllTime = 0;
        }

        // A start time that was zeroed above or never stored falls below this threshold. Both
        // install timestamps then restart at now and are persisted, so levels open only after
        // their configured hours.
        if (mLastStartInstallTime < 1483200000000L) { // 2017/01/01 00:00 UTC+8
            if (MarketUtils.DEBUG) {
                Log.v(TAG, "new user, reset LastStartInstallTime");
            }
            mLastStartInstallTime = mLastCompleteAllTime = System.currentTimeMillis();
            PrefUtils.setLong("auto_update_last_start", mLastStartInstallTime);
            PrefUtils.setLong("auto_update_last_complete_all", mLastCompleteAllTime);
        }
    }

    /**
     * Charge conditions remain valid on every device, including those in
     * autoUpdateOnlyWhenChargeDevices.
     */
    private boolean isChargeCondition(String condition) {
        switch (condition) {
            case "charge":
            case "lockScreenWhenCharge":
                return true;
            default:
                break;
        }

        return false;
    }

    // condition: activated at now
    public Set<String> getActivatedConditions() {
        Set<String> ret = new HashSet<String>();

        for (LevelConfig levelConfig : ClientConfig.get().updateLevelList) {
            // getLevelStartTime never returns a time before the clock, so this holds exactly when
            // the earlier of the level's two deadlines has passed.
            if (getLevelStartTime(levelConfig) <= System.currentTimeMillis()) {
                // 充电・LockWhenCharge在所有机器有效
                if (isChargeCondition(levelConfig.condition)
                        || !ClientConfig.get().autoUpdateOnlyWhenChargeDevices.contains(Client.getDevice())) {
                    ret.add(levelConfig.condition);
                }
            }
        }

        return ret;
    }

    // condition: can be activated in future
    public Set<String> getCanActiveConditions() {
        Set<String> result = new HashSet<String>();

        for (LevelConfig levelConfig : ClientConfig.get().updateLevelList) {
            if (isChargeCondition(levelConfig.condition) ||
                    !ClientConfig.get().autoUpdateOnlyWhenChargeDevices.contains(Client.getDevice())) {
                result.add(levelConfig.condition);
            }
        }

        return result;
    }

    public long getLastCheckTime() {
        return mLastCheckTime;
    }

    public long getLastCompleteAllTime() {
        return mLastCompleteAllTime;
    }

    public long getLastStartInstallTime() {
        return mLastStartInstallTime;
    }

    /**
     * Takes the earlier of lastStart + sinceLastStart hours and lastCompleteAll +
     * sinceLastCompleteAll hours, then lifts it to now. Example: start 08:00, complete-all 06:00
     * and both offsets 2 give min(10:00, 08:00) = 08:00, which is reported as 09:00 if it is
     * already 09:00.
     */
    public long getLevelStartTime(LevelConfig config) {
        return Math.max(Math.min(mLastStartInstallTime +
                (long) config.sinceLastStart * DateUtils.HOUR_IN_MILLIS,
                mLastCompleteAllTime +
                        (long) config.sinceLastCompleteAll * DateUtils.HOUR_IN_MILLIS),
                System.currentTimeMillis());
    }

    public long getNextCheckOrInstallInterval() {
        // While a download or install is pending, the wait is autoUpdateInstallInterval hours in
        // milliseconds; otherwise it is the check interval.
        if (AutoUpdateManager.getManager().needDownloadInstallUpdate()) {
            return ClientConfig.get().autoUpdateInstallInterval * DateUtils.HOUR_IN_MILLIS;
        } else {
            return ClientConfig.get().updateCheckInterval();
        }

    }

    public boolean isConditionActivated(String condition) {
        return getActivatedConditions().contains(condition);
    }

    public void onCompleteAllUpdate() {
        // Sets both install clocks to the same instant before rescheduling, so every level waits
        // its full hours again.
        mLastStartInstallTime = mLastCompleteAllTime = System.currentTimeMillis();
        PrefUtils.setLong("auto_update_last_start", mLastStartInstallTime);
        PrefUtils.setLong("auto_update_last_complete_all", mLastCompleteAllTime);
        AutoUpdateScheduler.rescheduleAll();
    }

    public void onStartUpdate() {
        // Moves only the start clock; the complete-all time keeps its value.
        mLastStartInstallTime = System.currentTimeMillis();
        PrefUtils.setLong("auto_update_last_start", mLastStartInstallTime);
        AutoUpdateScheduler.rescheduleAll();
    }

    public void onUpdateChecked() {
        // This class never writes update_check_time; it only refreshes its cached copy from
        // preferences.
        mLastCheckTime = PrefUtils.getLong("update_check_time", 0L, PrefUtils.PrefFile.APP_UPDATE);
    }
}
