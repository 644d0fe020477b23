/*
 * Schedules timed update checks through the platform job scheduler and also runs them as the job
 * service. rescheduleAll builds the list of time windows from client config, built-in defaults and
 * experiment settings. It cancels older jobs in the id range 101-199 and posts one persisted job
 * for each usable window, with ids counting up from 160. When a job fires, onStartJob first
 * reschedules every window and then starts CheckUpdateService with the job's update source.
 * scheduleUpdateOnAppStart reschedules only when no job in 160-199 is pending, and the
 * personalUpdateTimer preference holds the timer strings of personal windows from the last
 * reschedule.
 */
package com.xiaomi.appuniverse.business_core.update.manual;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Build;
import android.os.PersistableBundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.push.update.PendingUpdateNotification;
import com.xiaomi.appuniverse.business_core.update.auto.CheckUpdateService;
import com.xiaomi.appuniverse.business_core.update.auto.UpdateLevelManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.TimeUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Check update periodically with JobScheduler
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ManualUpdateScheduler extends JobService {
    private static final String TAG = "ManualUpdateScheduler";

    /**
     * Extras key for the planned trigger time in millis, read back by dump and by the useless-job
     * log.
     */
    private static final String EXTRA_TARGET_TIME = "targetTime";

    /**
     * Covers every id this class posts, from 160 up, and the 150-159 range. It also clears the
     * personal timer set that rescheduleAll writes again.
     */
    public static void cancelAll() {
        for (JobInfo info : SafeJobScheduler.getAllPendingJobs()) {
            if (info.getId() >= 101 && info.getId() <= 199) {
                SafeJobScheduler.cancel(info.getId());
            }
        }
        PrefUtils.remove("personalUpdateTimer");
    }

    public static void dump(final PrintWriter pw) {
        pw.println();
        pw.println("ManualUpdateJobs:");
        List<JobInfo> jobList = SafeJobScheduler.getAllPendingJobs();
        // Ids are small, so subtracting them cannot overflow.
        Collections.sort(jobList, new Comparator<JobInfo>() {
            @Override
            public int compare(JobInfo lhs, JobInfo rhs) {
                return lhs.getId() - rhs.getId();
            }
        });
        for (JobInfo jobInfo : jobList) {
            if (Constants.JobId.isManualUpdateJobId(jobInfo.getId())) {
                pw.println(String.format("[%s] %s",
                        jobInfo.getId(),
                        TextUtils.getTimeString(jobInfo.getExtras().getLong(EXTRA_TARGET_TIME))));
            }
        }
    }

    /**
     * Picks a random moment inside the config's hour window on or after checkTime, or after now if
     * that is later. It then adds a random number of whole days based on config.chance. The
     * generator is seeded with the current millis, so two calls in the same millisecond make the
     * same draws. Seconds and milliseconds are never reset and carry over from checkTime.
     */
    private static long getCheckUpdateTime(UpdateLevelManager.LevelConfig config, long checkTime) {
        long now = System.currentTimeMillis();
        Random random = new Random(now);
        if (checkTime < now) {
            checkTime = now;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(checkTime);

        // The hour falls in [start, end). With start 9 and end 10, nextInt(1) is 0 and the hour is
        // 9. When end is not above start, the hour is start.
        int hour = config.start + (config.end > config.start ? random.nextInt(config.end - config.start) : 0);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        int minute;
        // With custom minute bounds, a single-hour window draws from [startMinute, endMinute). The
        // first hour of a longer window draws from startMinute to 59, the end hour from [0,
        // endMinute), and any hour in between from 0 to 59.
        if (!config.isDefaultMinute()) {
            if (config.start == config.end) {
                minute = config.startMinute + random.nextInt(config.endMinute - config.startMinute);
            } else if (hour == config.start) {
                minute = config.startMinute + random.nextInt(60 - config.startMinute);
            } else if (hour == config.end) {
                minute = random.nextInt(config.endMinute);
            } else {
                minute = (int) (random.nextDouble() * 60);
            }
        } else {
            minute = (int) (random.nextDouble() * 60);
        }
        calendar.set(Calendar.MINUTE, minute);

        // Moves forward one day at a time until the slot is strictly after checkTime, so a slot
        // earlier today lands tomorrow.
        while (calendar.getTimeInMillis() <= checkTime) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000L);
        }
        double randomDouble = random.nextDouble();
        // Extra days fall in [0, 1/chance). With chance 0.5, twice a draw in [0,1) gives 0 or 1;
        // with chance 1 the result is always 0.
        int day = (int) ((1.0 / config.chance) * randomDouble);

        calendar.setTimeInMillis(calendar.getTimeInMillis() + day * 86400000L);
        return calendar.getTimeInMillis();
    }

    /**
     * Targets the window end (config.end:endMinute, seconds zeroed) today, or tomorrow when the
     * adjusted current time, written as an HHMM number, is past it. For example, end 22 and
     * endMinute 0 give 2200, so an adjusted time of 2215 moves the target one day on. Any
     * exception is logged and the calendar is returned as it stands.
     */
    private static long getPersonalCheckUpdateTime(UpdateLevelManager.LevelConfig config) {
        Calendar scheduleTime = Calendar.getInstance();
        try {
            int hour = scheduleTime.get(Calendar.HOUR_OF_DAY);
            int minute = scheduleTime.get(Calendar.MINUTE);
            if (minute + 15 > config.endMinute) {
                if ((minute + 15) >= 60) {
                    hour += 1;
                    minute = (minute + 15) % 60;
                }
                minute = minute + 15;
            }
            scheduleTime.set(Calendar.HOUR_OF_DAY, config.end);
            scheduleTime.set(Calendar.MINUTE, config.endMinute);
            scheduleTime.set(Calendar.SECOND, 0);
            // Two-digit hour and minute strings are joined and parsed, so times compare as plain
            // numbers; for example, 09:30 becomes 930 and is compared with 2200.
            int schedule = Integer.parseInt(TimeUtils.number2TwoDigitString(hour)
                    + TimeUtils.number2TwoDigitString(minute));
            int end = Integer.parseInt(TimeUtils.number2TwoDigitString(config.end)
                    + TimeUtils.number2TwoDigitString(config.endMinute));

            if (schedule > end) {
                scheduleTime.setTimeInMillis(scheduleTime.getTimeInMillis() + 86400000L);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return scheduleTime.getTimeInMillis();
    }

    /**
     * Starts from the client config's level list, then adds default and experiment entries to it.
     */
    private static List<UpdateLevelManager.LevelConfig> getUpdateLevelList() {
        List<UpdateLevelManager.LevelConfig> updateLevelList = CollectionUtils.newCopyOnWriteArrayList(ClientConfig.get().updateLevelList);
        boolean exists = false;
        for (UpdateLevelManager.LevelConfig levelConfig : updateLevelList) {
            if ("manualUpdateTimerV2".equals(levelConfig.condition)) {
                exists = true;
                break;
            }
        }
        // When the server sends no manualUpdateTimerV2 window, three one-hour defaults are used:
        // 9-10, 15-16 and 19-20. Their minute fields keep LevelConfig's default values.
        if (!exists) {
            UpdateLevelManager.LevelConfig config = new UpdateLevelManager.LevelConfig();
            config.condition = "manualUpdateTimerV2";
            config.start = 9;
            config.end = 10;
            updateLevelList.add(config);

            config = new UpdateLevelManager.LevelConfig();
            config.condition = "manualUpdateTimerV2";
            config.start = 15;
            config.end = 16;
            updateLevelList.add(config);

            config = new UpdateLevelManager.LevelConfig();
            config.condition = "manualUpdateTimerV2";
            config.start = 19;
            config.end = 20;
            updateLevelList.add(config);
        }

        // The two half-hour pull windows are added only for notification logic version 2, and only
        // when no manualOutStandingUpdateTimer window came from the server.
        if (ClientConfig.get().outstandingNotificationLogicVersion == 2) {
            boolean isPullTimerExist = false;
            for (UpdateLevelManager.LevelConfig levelConfig : updateLevelList) {
                if ("manualOutStandingUpdateTimer".equals(levelConfig.condition)) {
                    isPullTimerExist = true;
                    break;
                }
            }

            if (!isPullTimerExist) {
                // 加一条早上8：00-8：30之内拉取
                UpdateLevelManager.LevelConfig morningPullTimerConfig = new UpdateLevelManager.LevelConfig();
                morningPullTimerConfig.condition = "manualOutStandingUpdateTimer";
                morningPullTimerConfig.start = 8;
                morningPullTimerConfig.end = 8;
                morningPullTimerConfig.endMinute = 30;
                updateLevelList.add(morningPullTimerConfig);

                // 加一条下午16：00-16：30之内拉取
                UpdateLevelManager.LevelConfig afternoonPullTimerConfig = new UpdateLevelManager.LevelConfig();
                afternoonPullTimerConfig.condition = "manualOutStandingUpdateTimer";
                afternoonPullTimerConfig.start = 16;
                afternoonPullTimerConfig.end = 16;
                afternoonPullTimerConfig.endMinute = 30;
                updateLevelList.add(afternoonPullTimerConfig);
            }
        }

        // Experiment configs replace every manualUpdateTimerV2 window, including the defaults
        // above, and are appended after the remaining entries.
        if (!ExperimentManager.getUpdateLevelConfig().isEmpty()) {
            List<UpdateLevelManager.LevelConfig> toRemove = new ArrayList<>();
            for (UpdateLevelManager.LevelConfig config : updateLevelList) {
                if ("manualUpdateTimerV2".equals(config.condition)) {
                    toRemove.add(config);
                }
            }

            if (!toRemove.isEmpty()) {
                updateLevelList.removeAll(toRemove);
            }

            updateLevelList.addAll(ExperimentManager.getUpdateLevelConfig());
        }

        return updateLevelList;
    }

    private static boolean isPersonalScreen(UpdateLevelManager.LevelConfig config) {
        // A window is personal when its condition is a personal source and its triggerTime is not
        // -1. Such a window is timed by getPersonalCheckUpdateTime instead of a random slot.
        return Constants.UpdateSource.isPersonalUpdateSource(config.condition) && -1 != config.triggerTime;
    }

    /**
     * As a side effect, cancels any pending 150-159 job before looking for a 160-199 job. The
     * second loop runs over the same fetched list, but the cancelled ids fall outside its range.
     */
    private static boolean isUpdateJobExist() {
        List<JobInfo> jobInfoList = SafeJobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : jobInfoList) {
            if (isTimedManualUpdateUselessJob(jobInfo.getId())) {
                SafeJobScheduler.cancel(jobInfo.getId());
                Log.v(
                        TAG,
                        "[Update] job useless: " + String.format("[%s] %s",
                                jobInfo.getId(),
                                TextUtils.getTimeString(jobInfo.getExtras().getLong(EXTRA_TARGET_TIME)))
                );
            }
        }
        for (JobInfo jobInfo : jobInfoList) {
            if (isTimedManualUpdateJob(jobInfo.getId())) {
                if (MarketUtils.DEBUG) {
                    Log.v(TAG, "[Update] job exist: " + jobInfo.getId());
                }
                return true;
            }
        }
        return false;
    }

    public static void onNotificationClick() {
        rescheduleAll();
    }

    public static void onNotificationShow() {
        rescheduleAll();
    }

    public static void rescheduleAll() {
        // Cancels first, so even when the device is skipped below, no old job or personal timer
        // set stays behind.
        cancelAll();

        if (MarketUtils.isXSpace() || !MarketUtils.needCheckUpdate()) {
            return;
        }

        Set<String> personalUpdateTimerList = new HashSet<>();
        int jobIndex = 0;
        // jobIndex advances only for configs that pass both filters, so accepted windows get
        // consecutive ids 160, 161 and so on.
        for (UpdateLevelManager.LevelConfig config : getUpdateLevelList()) {

            if (!ClientConfig.get().supportUpdateNotificationCondition(config.condition)) {
                Log.i(TAG, "not support " + config.condition + " config " + ClientConfig.get().versionCode);
                continue;
            }

            // Only these three conditions get a job; any other supported condition is skipped.
            switch (config.condition) {
                case "manualUpdateTimerV2":
                case "personalUpdateTimer":
                case "manualOutStandingUpdateTimer":
                    break;
                default:
                    continue;
            }

            long earliest = PendingUpdateNotification.getNotificationEarliestTime();
            long levelTime = UpdateLevelManager.getManager().getLevelStartTime(config);

            // The check is never placed earlier than the earliest time PendingUpdateNotification
            // allows.
            levelTime = Math.max(earliest, levelTime);

            String updateSource = config.condition;
            int jobId = jobIndex + 160;

            jobIndex++;
            if (isPersonalScreen(config)) {
                String personalTimerString = config.getPersonalUpdateTimerString();
                personalUpdateTimerList.add(personalTimerString);
            }
            scheduleSingleCheck(updateSource, jobId, config, levelTime);
        }
        // Written only when at least one personal window was scheduled; otherwise the key stays
        // removed by cancelAll.
        if (!personalUpdateTimerList.isEmpty()) {
            PrefUtils.setStringSet("personalUpdateTimer", personalUpdateTimerList);
        }
    }

    /**
     * Posts one persisted job that needs any network, may run from triggerAt and must run by
     * triggerAt plus half the window length.
     */
    private static void scheduleSingleCheck(String updateSource, int jobId, UpdateLevelManager.LevelConfig config, long checkTime) {
        long triggerAt;
        if (isPersonalScreen(config)) {
            triggerAt = getPersonalCheckUpdateTime(config);
        } else {
            triggerAt = getCheckUpdateTime(config, checkTime);
        }
        // The slack to the deadline is half the window in hours. A 9-10 window gives 30 minutes.
        // For the 8:00-8:30 and 16:00-16:30 windows, end minus start is 0, so the deadline equals
        // the minimum latency.
        long nowTime = System.currentTimeMillis();

        // 最长延迟为时间段长度的一半
        long maxDelay = (config.end - config.start) * 3600 * 1000L / 2;

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(AppGlobals.getContext(), ManualUpdateScheduler.class));
        builder.setMinimumLatency(triggerAt - nowTime);
        builder.setOverrideDeadline((triggerAt - nowTime) + maxDelay);
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        PersistableBundle extras = new PersistableBundle();
        extras.putString("updateSource", updateSource);
        extras.putLong(EXTRA_TARGET_TIME, triggerAt);
        if (isPersonalScreen(config)) {
            Calendar scheduleTime = Calendar.getInstance();
            scheduleTime.setTimeInMillis(triggerAt);
            // Day of month and end time are joined as strings, and the end hour and minute have no
            // separator between them. Day 5, end 22 and endMinute 0 give 5_220. onStartJob passes
            // this string on to CheckUpdateService.
            extras.putString("personal_endtime", scheduleTime.get(Calendar.DAY_OF_MONTH) + "_" + config.end + config.endMinute);
        }

        builder.setExtras(extras);
        SafeJobScheduler.schedule(builder.build());

        Log.toDisk.d(
                TAG,
                "[Update] " + updateSource
                        + " check job set in id " + jobId
                        + ": " + config.start
                        + "~" + config.end + " @" + config.chance
                        + " -> " + TextUtils.getTimeString(triggerAt)
        );
    }

    /**
     * 检查定时升级任务是否存在，不存在则重新调度
     */
    public static void scheduleUpdateOnAppStart() {
        // 获得了用户协议后才执行
        UserAgreement.runWithUserAgreement(new Runnable() {
            @Override
            public void run() {
                // The scheduler queries and the rescheduling run on a background task, not on the
                // caller's thread.
                ThreadUtils.runInAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "[Update] scheduleManualUpdateOnAppStart");
                        // A pending timed job means a schedule already exists. Rescheduling here
                        // would draw new random times for it.
                        if (isUpdateJobExist()) {
                            return;
                        }
                        rescheduleAll();
                    }
                });
            }
        });
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Every branch returns false, which tells JobService that no work is still running for
        // this job.
        if (params == null) {
            return false;
        }

        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "onStartJob DEBUG_SILENCE_SCENE_ENABLE:" + MarketUtils.DEBUG_SILENCE_SCENE_ENABLE);
            return false;
        }

        if (MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER) {
            Log.i(TAG, "onStartJob APP_UNIVERSE_ENABLE_START_JOB_SCHEDULER: " + MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER);
            return false;
        }

        AppUsageManager.tryCheckAppUsages();

        int jobId = params.getJobId();
        String updateSource = params.getExtras().getString("updateSource");
        String endTime = params.getExtras().getString("personal_endtime");
        Log.toDisk.i(TAG, "[Update] job " + jobId + " " + updateSource + " onStart");

        // Every window is rescheduled before the check starts, so the next period's jobs are in
        // place. Job ids outside 101-199 do nothing.
        if (jobId >= 101 && jobId <= 199) {
            // Check again at next period.
            rescheduleAll();
            CheckUpdateService.startService(updateSource, null, null, -1, endTime);
        }
        return false;
    }

    private static boolean isTimedManualUpdateJob(int jobId) {
        // 160-199 covers the ids handed out by rescheduleAll.
        return jobId >= 160 && jobId < 200;
    }

    private static boolean isTimedManualUpdateUselessJob(int jobId) {
        // 150-159 is an id range this class never posts; isUpdateJobExist cancels any pending job
        // in it.
        return jobId >= 150 && jobId < 160;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False: a stopped check is not retried, and the next rescheduleAll posts new jobs.
        return false;
    }
}
