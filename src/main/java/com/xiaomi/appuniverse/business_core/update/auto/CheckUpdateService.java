/*
 * Runs the update check service and routes each start request by its update source. The
 * startService overloads pack the source, package name, trigger time, receive type, personal end
 * time and job id into intent extras. tryDoWork reads them back and takes one of two routes. It
 * either shows a pending update notification, after an optional server check, or it runs a
 * throttled silent check through checkUpdateFromServer and reports the outcome to
 * AutoUpdateScheduler and AutoUpdateTracker. onUserPresent matches stored personal time windows
 * against the clock and starts the service. The preference keys "personalUpdateTimer" and
 * "cur_personal_endtime" carry state between onUserPresent, personalJobBlocked and later starts.
 */
package com.xiaomi.appuniverse.business_core.update.auto;

import android.content.Intent;
import android.os.SystemClock;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.push.update.PendingOutStandingUpdateNotification;
import com.xiaomi.appuniverse.business_core.push.update.PendingUpdateNotification;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.SystemInfoManager;
import com.xiaomi.appuniverse.data.WakeLockManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.service.WaitAndRetryService;
import com.xiaomi.appuniverse.ui.OngoingNotificationService;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SilentUpdateUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.TimeUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CheckUpdateService extends WaitAndRetryService {
    private static final String TAG = "CheckUpdateService";

    /**
     * Holds a wake lock with a 30 second limit while LocalAppManager checks for updates, and
     * releases it in finally even if the check throws. Success is not taken from
     * checkUpdateBackground but read afterwards from isUpdateAppsDataChecked. The reason, source
     * and job id only feed the tracking parameters.
     */
    private boolean checkUpdateFromServer(String checkUpdateReason, String updateSource, int silentJobId) {
        // wakelock the device to check the updated application
        // time(millisecond) that checking may last.
        long timeToWakeLock = 1000 * 30;
        long startTime = SystemClock.elapsedRealtime();
        try {
            WakeLockManager.acquire("CheckUpdateService", timeToWakeLock);
            Log.i(TAG, "force check Update Apps");
            LocalAppManager.getManager().
                    checkUpdateBackground(true,
                            AutoUpdateTracker.generateParamsOfCheckUpdate(checkUpdateReason, updateSource, silentJobId));
        } finally {
            WakeLockManager.release("CheckUpdateService");
        }
        boolean success = LocalAppManager.getManager().isUpdateAppsDataChecked();
        Log.toDisk.v(TAG, "check update took " + (SystemClock.elapsedRealtime() - startTime) + "ms, success: " + success);
        return success;
    }

    //when the user first entering the phone; check triggerTime in the set.
    public static synchronized void onUserPresent() {
        // Works on a copy of the stored set so matched entries can be removed and the whole set
        // written back once. Each entry has three underscore fields: start HHMM, end HHMM and a
        // delay in seconds. With "1925_2108_180" and the clock at 20:30, nowHhmm is 2030, which
        // lies strictly between 1925 and 2108, so the entry matches with triggerTime 180.
        Set<String> personalUpdateTimer = new HashSet<>(PrefUtils.getStringSet("personalUpdateTimer", new HashSet<String>()));
        if (personalUpdateTimer.isEmpty()) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        int nowDate;
        int nowHhmm;
        int triggerTime = -1;
        int recordPersonalEndtime = 0;
        String[] personalTime;
        int hh;
        int endHhmm;

        // Builds the current time as an HHMM integer so it compares directly with the stored
        // bounds; 09:05 becomes "09" + "05" and parses to 905.
        nowHhmm = Integer.parseInt(TimeUtils.number2TwoDigitString(calendar.get(Calendar.HOUR_OF_DAY))
                + TimeUtils.number2TwoDigitString(calendar.get(Calendar.MINUTE)));

        boolean isPersonalUpdateTime = false;
        try {

            Iterator<String> iterator = personalUpdateTimer.iterator();
            while (iterator.hasNext()) {
                String personalTimeString;
                personalTimeString = iterator.next();
                personalTime = personalTimeString.split("_");

                // Both bounds are parsed before the length check, so an entry with fewer than two
                // fields throws. The catch below then ends the whole scan, and matches found
                // before it still count.
                hh = Integer.parseInt(personalTime[0]);
                endHhmm = Integer.parseInt(personalTime[1]);

                if (personalTime.length == 3 && nowHhmm > hh && nowHhmm < endHhmm) {

                    // The stored record is day of month and end HHMM. If it names today and that
                    // end time has not passed, the window already fired today, and break stops
                    // scanning all remaining entries.
                    String curPersonalEndtime = PrefUtils.getString("cur_personal_endtime", "");
                    if (!TextUtils.isEmpty(curPersonalEndtime)) {
                        String[] ss = curPersonalEndtime.split("_");
                        // a malformed stored end time skips this entry
                        if (ss.length != 2) {
                            continue;
                        }
                        nowDate = calendar.get(Calendar.DAY_OF_MONTH);
                        String nd = String.valueOf(nowDate);
                        String d = ss[0];
                        if (nd.equals(d)
                                && nowHhmm <= Integer.parseInt(ss[1])) {
                            Log.i(TAG, "this personal time has call one time");
                            break;
                        }
                    }

                    // Every matching entry is removed from the copy. When several match, the last
                    // one visited sets the end time and delay, and HashSet iteration order decides
                    // which one that is.
                    isPersonalUpdateTime = true;
                    recordPersonalEndtime = endHhmm;
                    triggerTime = Integer.parseInt(personalTime[2]);
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onUserPresent " + e.getMessage());
        }
        Log.d(TAG, "[Update] onUserPresent triggerTime=" + triggerTime + "      isPersonUpdateTime=" + isPersonalUpdateTime
                + "   recordPersonalEndtime=" + recordPersonalEndtime);
        // Runs only after a match. It saves today's record as "day_end", for example "15_2108",
        // and persists the set without the matched entries so each window fires once. It then
        // starts the service with the delay and an empty personal end time.
        if (isPersonalUpdateTime && triggerTime != -1) {
            PrefUtils.setString("cur_personal_endtime", calendar.get(Calendar.DAY_OF_MONTH)
                    + "_" + recordPersonalEndtime);
            PrefUtils.setStringSet("personalUpdateTimer", personalUpdateTimer);
            startService("personalUpdateTimer", null, "user_present_update", triggerTime, "");
        }
    }

    /**
     * Blocks a start only when it carries no trigger time (-1) and its personal end time equals
     * the stored record exactly. Starts from onUserPresent always carry a trigger time, so they
     * are never blocked here.
     */
    private boolean personalJobBlocked(int triggerTime, String personalEndTime) {
        if (triggerTime == -1) {
            String curPersonalEndtime = PrefUtils.getString("cur_personal_endtime", "");
            if (!TextUtils.isEmpty(curPersonalEndtime)) {
                if (curPersonalEndtime.equals(personalEndTime)) {
                    Log.i(TAG, "this personal time has call one time");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Start for scheduled jobs, with no package, receive type, trigger time or personal end time.
     */
    public static void startService(String updateSource, int jobId) {
        startService(updateSource, null, null, jobId, -1, "");
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected boolean tryDoWork(Intent intent) {
        // Every path returns false except the offline branch, which returns retryLaterIfNeeded's
        // result. Both debug switches stop work before any extra is read.
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "tryDoWork DEBUG_SILENCE_SCENE_ENABLE:" + MarketUtils.DEBUG_SILENCE_SCENE_ENABLE);
            return false;
        }

        if (MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER) {
            Log.i(TAG, "onStartJob APP_UNIVERSE_ENABLE_START_JOB_SCHEDULER: " + MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER);
            return false;
        }
        String updateSource;
        // An empty or absent source falls back to "testAutoUpdate".
        if (TextUtils.isEmpty(intent.getStringExtra("updateSource"))) {
            updateSource = "testAutoUpdate";
        } else {
            updateSource = intent.getStringExtra("updateSource");
        }
        // Stays -1 when the intent has no job id, because startService only adds ids of 0 or more.
        int updateJobId = intent.getIntExtra("updateJobId", -1);
        boolean isAutoUpdate = Constants.UpdateSource.isAutoUpdateSource(updateSource);
        Log.d(TAG,"[Update] app auto update start: updateSource=" + updateSource + " jobId=" + updateJobId
                + "   isAutoUpdate="+isAutoUpdate);

        // Power saving while discharging skips all work. Only recognised auto update check job ids
        // are tracked with that reason.
        if (SystemInfoManager.isPowerSaveAndDischarging()) {
            Log.toDisk.d(TAG, "[Update] isPowerSaveModeAndDischarging: true, return");
            if (Constants.JobId.isAutoUpdateCheckJobId(updateJobId)) {
                AutoUpdateTracker.trackSilentCheckUpdate(updateSource, "power_save_discharging", updateJobId);
            }
            return false;
        }

        OngoingNotificationService.tryUpdateNotificationStyle();
        // Outstanding-update sources show their notification whatever the optional pre-check
        // returns, because its result is ignored.
        if (Constants.UpdateSource.isManualOutStandingUpdateSource(updateSource)) {
            if (ClientConfig.get().needCheckUpdateBeforeOutStandingNotification) {
                checkUpdateFromServer("notification_update", updateSource, updateJobId);
            }
            PendingOutStandingUpdateNotification.tryShowOutStandingUpdateNotificationV2(updateSource);
            return false;
        }

        if (PendingUpdateNotification.needNotificationBySourcePersonal(updateSource)) {
            try {
                // triggerTime is in seconds. A value above -1 shows the notification on an async
                // task after triggerTime * 1000 ms, so 180 gives 180000 ms.
                int triggerTime = intent.getIntExtra("triggerTime", -1);
                String pendingPersonalEndtime = intent.getStringExtra("personal_endtime");
                if (personalJobBlocked(triggerTime, pendingPersonalEndtime)) {
                    return false;
                }
                if (ClientConfig.get().needCheckUpdateBeforeNotification) {
                    String updateReceiveType = intent.getStringExtra("receive_type");
                    updateReceiveType = TextUtils.isEmpty(updateReceiveType) ? "notification_update" : updateReceiveType;
                    checkUpdateFromServer(updateReceiveType, updateSource, updateJobId);
                }
                if (triggerTime > -1) {

                    // Copied into a final local for the lambda; the package name is read from the
                    // intent when the delayed task runs.
                    final String notify_source = updateSource;
                    ThreadUtils.runInAsyncTaskDelayed(() -> PendingUpdateNotification.showIfNeed(notify_source,
                            intent.getStringExtra("new_installed_package_name")), triggerTime * 1000);
                } else {
                    PendingUpdateNotification.showIfNeed(updateSource, intent.getStringExtra("new_installed_package_name"));
                }
            } catch (Exception e) {
                Log.d(TAG, "[Update]   v3 send Notification" + e.getMessage());
            }

            return false;
        }

        if (PendingUpdateNotification.needNotificationBySource(updateSource)) {
            if (ClientConfig.get().needCheckUpdateBeforeNotification) {
                checkUpdateFromServer("notification_update", updateSource, updateJobId);
            }
            PendingUpdateNotification.showIfNeed(updateSource, intent.getStringExtra("new_installed_package_name"));
            return false;
        }

        // Silent check path. A check runs when the interval has elapsed, the source is a test
        // source, or the intent sets force_check.
        boolean forceCheck = intent.getBooleanExtra("force_check", false);
        long curTime = System.currentTimeMillis();
        // With an updateCheckInterval() of, say, 6 hours and a last check at 10:00, a start at
        // 15:00 is skipped and one at 16:01 runs. A last check time of 0 always passes.
        long lastCheckTime = UpdateLevelManager.getManager().getLastCheckTime();
        // a negative gap means the clock went back, so check again
        boolean validCheckInterval = (curTime - lastCheckTime) < 0
                | (curTime - lastCheckTime) > ClientConfig.get().updateCheckInterval();

        // Test sources always allow checking update.
        boolean isSpecialTestSource = SilentUpdateUtils.isCheckUpdateTest(updateSource)
                || SilentUpdateUtils.isAutoUpdateTest(updateSource);

        // For booleans the non-short-circuit | evaluates every operand but gives the same result
        // as ||.
        if ((validCheckInterval | isSpecialTestSource) | forceCheck) {
            // When offline, the retry request decides the return value, and a failed retry is
            // tracked as no_net. When online, any pending retry is stopped before the check.
            if (!ConnectivityManagerCompat.isConnected()) {
                Log.e(TAG, "[Update] isConnected: false");
                boolean success = retryLaterIfNeeded(intent);
                if (!success) {
                    AutoUpdateTracker.trackSilentCheckUpdate(updateSource, "no_net", updateJobId);
                }
                return success;
            } else {
                stopRetry();
            }

            // On failure, auto sources still get a delayed install scheduled with a false flag,
            // and the last check time is not refreshed.
            if (!checkUpdateFromServer("silent_update", updateSource, updateJobId)) {
                if (isAutoUpdate) {
                    //auto check fail see if the apps has downloaded and need to install
                    AutoUpdateScheduler.scheduleDelayedInstall(updateSource, "FromCheck_check_fail", false);
                }
                AutoUpdateTracker.trackSilentCheckUpdate(updateSource, "check_fail", updateJobId);
                return false;
            }

            // Must follow a successful check. It re-reads the check time so the next interval test
            // uses it, then existing notifications are refreshed and auto sources hand over to the
            // scheduler.
            UpdateLevelManager.getManager().onUpdateChecked();
            PendingUpdateNotification.updateExistingNotification(null);

            if (isAutoUpdate) {
                AutoUpdateScheduler.onUpdateChecked(updateSource);
            }

        } else {
            // Throttled: auto sources schedule a delayed install with a true flag, and the skip is
            // tracked as insufficient_time.
            Log.toDisk.d(TAG, "[Update] no need to check update by time");
            if (isAutoUpdate) {
                AutoUpdateScheduler.scheduleDelayedInstall(updateSource, "FromCheck_insufficient_time", true);
            }
            AutoUpdateTracker.trackSilentCheckUpdate(updateSource, "insufficient_time", updateJobId);
            return false;
        }

        return false;
    }

    public static void startService(String updateSource, String old_pkg) {
        startService(updateSource, old_pkg, null, -1, -1, "");
    }

    public static void startService(String updateSource, String old_pkg, String receive_type, int triggerTime, String personalEndTime) {
        startService(updateSource, old_pkg, receive_type, -1, triggerTime, personalEndTime);
    }

    /**
     * All overloads end here. Nothing starts in XSpace or when MarketUtils.needCheckUpdate() is
     * false. Optional extras are added only when set (trigger time above -1, non-empty strings,
     * job id of 0 or more), so tryDoWork's defaults apply when they are absent. The package name
     * is always put, even when null.
     */
    public static void startService(String updateSource, String old_pkg, String receive_type, int updateJobId, int triggerTime, String personalEndTime) {
        if (MarketUtils.isXSpace()) {
            return;
        }

        if (!MarketUtils.needCheckUpdate()) {
            return;
        }
        Intent intent = new Intent(AppGlobals.getContext(), CheckUpdateService.class);
        intent.putExtra("updateSource", updateSource);
        intent.putExtra("new_installed_package_name", old_pkg);
        if (triggerTime > -1) {
            intent.putExtra("triggerTime", triggerTime);
        }
        if (!TextUtils.isEmpty(personalEndTime)) {
            intent.putExtra("personal_endtime", personalEndTime);
        }
        if (!TextUtils.isEmpty(receive_type)) {
            intent.putExtra("receive_type", receive_type);
        }
        if (updateJobId >= 0) {
            intent.putExtra("updateJobId", updateJobId);
        }

        AppGlobals.startService(intent);
    }
}
