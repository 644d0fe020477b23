/*
 * Books automatic download checks and installs with the Android JobScheduler, and is itself the
 * service those jobs start. rescheduleAll reads the client level list and books a charge job
 * (502), an idle job (503) or one timed job per timer level (550 upward). When one of these fires,
 * onStartJob moves the work to a background task. That task first books the same job's next round
 * and then starts CheckDownloadService. onAutoDownloadChecked and the screen-off callback go
 * through scheduleDelayedInstall, which either installs at once or books job 501 to wait for the
 * lock-screen delay; turning the screen on cancels 501. The charge job writes
 * sLastChargeTriggerTime, and onScreenOff reads it.
 */
package com.xiaomi.appuniverse.business_core.subscribe;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.data.AutoDownloadLevelManager;
import com.xiaomi.appuniverse.data.AutoDownloadManager;
import com.xiaomi.appuniverse.data.CheckDownloadService;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.receiver.BatteryMonitor;
import com.xiaomi.appuniverse.receiver.ScreenReceiver;
import com.xiaomi.appuniverse.service.ForegroundJobService;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 自动下载调度器，使用 JobSchedule 实现条件触发
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoDownloadScheduler extends ForegroundJobService {

    private static final String TAG = "AutoDownloadScheduler";

    private static final String CAN_NOT_INSTALL_IN_CONDITION = "don't start install because condition not activated: ";

    /**
     * Keys of the PersistableBundle that schedule writes into every job it books;
     * onStartJobNeedAsync and dump read them back, and the charge and idle flags are stored as
     * ints, 1 or 0.
     */
    private static final String EXTRA_NEED_CHARGE = "needCharge";
    private static final String EXTRA_NEED_IDLE = "needIdle";
    private static final String EXTRA_SET_TIME = "setTime";
    private static final String EXTRA_TARGET_TIME = "targetTime";

    // 充电任务触发后，在此时间内息屏才按充电条件安装
    private static final long MAX_PLUG_IN_SCREEN_ON_TIME = 20 * 1000;
    // 上次充电任务触发时间
    private static long sLastChargeTriggerTime = 0;

    /**
     * Cancels every pending job with an id from 502 to 600 inclusive, so the charge, idle and
     * timed check jobs go, while the delayed install job 501 and the delay-set job 800 are kept.
     */
    public static void cancelAll() {
        for (JobInfo jobInfo : SafeJobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() >= 502 && jobInfo.getId() <= 600) {
                SafeJobScheduler.cancel(jobInfo.getId());
            }
        }
    }

    /**
     * Prints only ids that Constants.JobId.isAutoDownloadJobId accepts, sorted by id so output
     * order is stable; a job with no target-time extra prints time 0.
     */
    public static void dump(final PrintWriter printWriter) {
        printWriter.println();
        printWriter.println("AutoDownloadJobs:");
        List<JobInfo> jobs = SafeJobScheduler.getAllPendingJobs();
        Collections.sort(jobs, new Comparator<JobInfo>() {
            @Override
            public int compare(JobInfo first, JobInfo second) {
                return first.getId() - second.getId();
            }
        });
        for (JobInfo jobInfo : jobs) {
            if (Constants.JobId.isAutoDownloadJobId(jobInfo.getId())) {
                printWriter.println(String.format("[%s] %s, network: %s, idle: %s, charge: %s",
                        jobInfo.getId(),
                        TextUtils.getTimeString(jobInfo.getExtras().getLong(EXTRA_TARGET_TIME)),
                        jobInfo.getNetworkType(),
                        jobInfo.isRequireDeviceIdle(),
                        jobInfo.isRequireCharging()));
            }
        }
    }

    /**
     * Timed check ids run from 550 to 599, given to timer levels in list order, so at most fifty
     * timed jobs are told apart.
     */
    public static boolean isTimedAutoDownloadJob(int jobId) {
        return jobId >= 550 && jobId < 600;
    }

    /**
     * Picks a random minute inside the level's [start, end) hour window after setTime, then adds
     * random whole days by chance. Example: start 2, end 5, chance 0.5 gives hour 2, 3 or 4 and
     * minute 0..59; the extra days are (int)(2 * r) = 0 or 1. end must exceed start, or nextInt
     * throws.
     */
    private static long getTimedAutoCheckDownloadTime(AutoDownloadLevelManager.LevelConfig nextConfig, long setTime) {
        long now = System.currentTimeMillis();
        Random r = new Random(now);

        // A base already in the past is moved to now, so the result always lies after the current
        // time.
        if (setTime < now) {
            setTime = now;
        }
        Calendar downloadTime = Calendar.getInstance();
        downloadTime.setTimeInMillis(setTime);
        // Only hour and minute are set; seconds and milliseconds are kept from setTime.
        downloadTime.set(Calendar.HOUR_OF_DAY, nextConfig.start + r.nextInt(nextConfig.end - nextConfig.start));
        downloadTime.set(Calendar.MINUTE, (int) (r.nextDouble() * 60));

        // If the picked moment is not after setTime, whole 24-hour steps are added; after a
        // daylight-saving change the wall-clock hour can move by one.
        while (downloadTime.getTimeInMillis() <= setTime) {
            downloadTime.setTimeInMillis(downloadTime.getTimeInMillis() + 86400000L);
        }

        // The cast truncates the product before it is multiplied by a day, so only whole days are
        // added; a chance of 1 always adds zero days.
        long calendarTimestamp = (int) (1.0 / nextConfig.chance * r.nextDouble()) * 86400000L;
        downloadTime.setTimeInMillis(downloadTime.getTimeInMillis() + calendarTimestamp);

        return downloadTime.getTimeInMillis();
    }

    /**
     * When this is false, the schedule methods cancel their job id instead of booking it, and
     * scheduleDelayedInstall does nothing.
     */
    private static boolean needAutoDownloadJob() {
        return !MarketUtils.isXSpace()
                && !ClientConfig.get().disableAutoDownload;
    }

    /**
     * The discard flag is true only here, so the level manager is told all downloads are complete
     * when nothing needs installing; rescheduleAll then rebooks every check job.
     */
    public static void onAutoDownloadChecked(String tag) {
        scheduleDelayedInstall(tag, true);
        rescheduleAll();
    }

    /**
     * Tries the conditions in order: charge, lockScreenWhenCharge, lockScreen. If the charge
     * window applies but charge is not activated, the method returns before the other two.
     * Example: charge job at 10:00:00, screen off at 10:00:15 is inside the 20 s window; at
     * 10:00:25 it is not. A zero trigger time also takes the charge path.
     */
    public static void onScreenOff() {
        long currentTime = System.currentTimeMillis();
        // The >= check keeps a clock set backwards from counting as inside the window.
        if (sLastChargeTriggerTime == 0
                || currentTime >= sLastChargeTriggerTime && currentTime - sLastChargeTriggerTime < MAX_PLUG_IN_SCREEN_ON_TIME) {
            // 充电任务触发后短时间内息屏，按充电条件安装
            if (AutoDownloadLevelManager.getManager().isConditionActivated("charge")) {
                scheduleDelayedInstall("charge", false);
            } else {
                Log.d("AutoDownloadScheduler", CAN_NOT_INSTALL_IN_CONDITION + "charge");
                return;
            }
        } else {
            Log.d("AutoDownloadScheduler", CAN_NOT_INSTALL_IN_CONDITION + "charge because last charge trigger time: " + TextUtils.getTimeString(sLastChargeTriggerTime));
        }

        // The charge branch does not return, so this may call scheduleDelayedInstall a second
        // time; a pending 501 is then kept, because schedule is called without force.
        if (BatteryMonitor.isCharging() && AutoDownloadLevelManager.getManager().isConditionActivated("lockScreenWhenCharge")) {
            // 充电时屏幕关闭
            scheduleDelayedInstall("lockScreenWhenCharge", false);
            return;
        } else {
            Log.d("AutoDownloadScheduler", CAN_NOT_INSTALL_IN_CONDITION + "lockScreenWhenCharge");
        }

        if (AutoDownloadLevelManager.getManager().isConditionActivated("lockScreen")) {
            // 屏幕关闭
            scheduleDelayedInstall("lockScreen", false);
        } else {
            Log.d("AutoDownloadScheduler", CAN_NOT_INSTALL_IN_CONDITION + "lockScreen");
        }

    }

    /**
     * Cancels a pending delayed install, so installing waits for the next screen-off.
     */
    public static void onScreenOn() {
        SafeJobScheduler.cancel(501);
    }

    /**
     * The result is ignored by onStartJob. Job 800 is handled before the extras are read. Check
     * jobs book their next round before any early exit (battery level, deadline), so a skipped run
     * never breaks the chain.
     */
    private boolean onStartJobNeedAsync(JobParameters jobParameters) {

        if (jobParameters == null) {
            return false;
        }

        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i("AutoDownloadScheduler", "onStartJob DEBUG_SILENCE_SCENE_ENABLE:true");
            return false;
        }

        if (MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER) {
            Log.i("AutoDownloadScheduler", "onStartJob APP_UNIVERSE_ENABLE_START_JOB_SCHEDULER: "
                            + MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER);
            return false;
        }

        int jobId = jobParameters.getJobId();

        if (jobId == 800) {
            Log.i(TAG, "[AutoDownload] auto download delay job is start: " + jobId + " , schedule all");
            scheduleAutoDownloadOnAppStart();
            return false;
        }

        try {
            // A failure reading extras is recorded with the job id and SDK level, and the run
            // ends.
            if (jobParameters.getExtras().isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            HashMap params = new HashMap();
            params.put("jobId", "" + jobId);
            params.put("version", "" + Build.VERSION.SDK_INT);
            ExceptionUtils.recordException("exception_startAutoDownloadJob", e, params);
            return false;
        }

        // The stored flags are read back so the rebooked job keeps the same charge and idle
        // constraints.
        boolean needCharge = jobParameters.getExtras().getInt(EXTRA_NEED_CHARGE, 0) != 0;
        boolean needIdle = jobParameters.getExtras().getInt(EXTRA_NEED_IDLE, 0) != 0;
        String tag = jobParameters.getExtras().getString("autoDownloadSource");

        if (!Constants.JobId.isAutoDownloadJobId(jobId)) {
            Log.toDisk.i("AutoDownloadScheduler", "[AutoDownload] job " + jobId + " is not auto download job");
            return false;
        }

        // Job 501 is booked by scheduleDelayedInstall once the lock-screen delay must be waited
        // out, so its run goes straight to install with its stored tag.
        if (jobId == 501) {
            // 已等够了，直接开始安装
            Log.toDisk.i("AutoDownloadScheduler", "[AutoDownload] job " + jobId + " is delay install");
            runInstall(jobParameters.getExtras().getString("autoDownloadSource"));
            return false;
        } else {
            Log.toDisk.i("AutoDownloadScheduler", "[AutoDownload] job " + jobId + " " + tag + " onStart");
        }

        long targetTime = jobParameters.getExtras().getLong(EXTRA_TARGET_TIME);
        Log.toDisk.v("AutoDownloadScheduler", "target time: " + TextUtils.getTimeString(targetTime)
                + ", latency: " + TextUtils.getTimeLengthString(System.currentTimeMillis() - targetTime));

        // This timestamp opens the 20 s window in which onScreenOff installs under the charge
        // condition.
        if (jobId == 502) {
            // 记录充电触发时间并重新调度下一次检查
            sLastChargeTriggerTime = System.currentTimeMillis();
            rescheduleConditionalCheck(tag, jobId, needCharge, needIdle);

            // Battery level is checked after rebooking, so a low battery only skips this round.
            if (!AutoDownloadManager.canAutoDownloadByBatteryLevel()) {
                Log.i("AutoDownloadScheduler", "[AutoDownload] charge job triggered but battery level is not satisfied");
                return false;
            }
        } else if (jobId == 503) {
            rescheduleConditionalCheck(tag, jobId, needCharge, needIdle);
        } else if (isTimedAutoDownloadJob(jobId)) {
            rescheduleSingleTimedCheck(tag, jobId);
        }

        // 被 deadline 强行触发的任务，只用于维持定时检查，不会触发自动下载
        if (jobParameters.isOverrideDeadlineExpired()) {
            Log.toDisk.i("AutoDownloadScheduler", "[AutoDownload] job started by deadline expired, ignore");
            return false;
        }

        CheckDownloadService.startService(tag);
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Returning false right away tells JobScheduler the job is already done; the async work
        // then runs without the job holding its wake lock.
        ThreadUtils.runInAsyncTask(() -> onStartJobNeedAsync(jobParameters));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // No job is kept running, so there is nothing to stop and no retry is asked for.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting this service is used only to bring the process up; START_NOT_STICKY keeps the
        // system from restarting it after a kill.
        super.onStartCommand(intent, flags, startId);
        Log.i("AutoDownloadScheduler", "app started for schedule download app");
        stopSelf(); // 不做额外的事情，只是让 app 进程起来
        return START_NOT_STICKY;
    }

    /**
     * base is the later of lastCheck + interval and now + autoUpdateInstallInterval hours.
     * Example: last check 08:00 with a 6 h interval gives 14:00; now 10:00 with 2 h gives 12:00;
     * base is 14:00. Each job is booked with force, so it replaces a pending job with the same id,
     * and a second charge level overwrites 502.
     */
    public static void rescheduleAll() {
        // 依次以各条件重新调度自动下载任务
        AutoDownloadLevelManager autoDownloadLevelManager = AutoDownloadLevelManager.getManager();
        long base = Math.max(autoDownloadLevelManager.getLastCheckTime() + autoDownloadLevelManager.getNextCheckOrInstallInterval()
                , System.currentTimeMillis() + ClientConfig.get().autoUpdateInstallInterval * 3600000L);

        Log.toDisk.i("AutoDownloadScheduler", "[Download] rescheduleAll");

        // Ids from 550 go to timer levels in list order. rescheduleSingleTimedCheck counts the
        // same way, so list order decides which level a fired job belongs to.
        int timedAutoDownloadJobId = 550;

        final Set<String> canActiveConditions = AutoDownloadLevelManager.getManager().getCanActiveConditions();
        for (AutoDownloadLevelManager.LevelConfig levelConfig : ClientConfig.get().autoDownloadLevelList) {
            if (!canActiveConditions.contains(levelConfig.condition)) {
                continue;
            }

            // 取全局下次检查时间与该级别开始时间中较晚者
            long levelCheckTime = Math.max(base, autoDownloadLevelManager.getLevelStartTime(levelConfig));

            // Conditions other than charge, idle and timer book nothing here.
            switch (levelConfig.condition) {
                case "charge":
                    scheduleConditionalCheck(levelConfig.condition, 502, levelCheckTime, true, false);
                    break;
                case "idle":
                    scheduleConditionalCheck(levelConfig.condition, 503, levelCheckTime, false, true);
                    break;
                case "timer":
                    scheduleSingleTimedCheck("timer", timedAutoDownloadJobId++, levelConfig, levelCheckTime);
                    break;
            }
        }
    }

    /**
     * Only check jobs (502, 503, 550..599) count; a pending 501 or 800 does not.
     */
    private static boolean isAutoDownloadJobExist() {
        for (JobInfo jobInfo : SafeJobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == 502 ||
                    jobInfo.getId() == 503) {
                if (MarketUtils.DEBUG) {
                    Log.v(TAG, "[AutoDownload] job exist: " + jobInfo.getId());
                }
                return true;
            } else if (isTimedAutoDownloadJob(jobInfo.getId())) {
                if (MarketUtils.DEBUG) {
                    Log.v(TAG, "[AutoDownload] job exist: " + jobInfo.getId());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only for the one-shot job 800 booked by scheduleDelayedSetJob.
     */
    private static boolean isDelaySetAutoDownloadJobExist() {
        for (JobInfo jobInfo : SafeJobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == 800) {
                Log.i(TAG, "[AutoDownload] delay set job exist: " + jobInfo.getId());
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the timer level whose position among timer levels gives this jobId and rebooks it from
     * now + interval, ignoring level start time. If no level matches, nothing is booked and this
     * timed chain ends.
     */
    private static void rescheduleSingleTimedCheck(String tag, int jobId) {
        long base = System.currentTimeMillis() + AutoDownloadLevelManager.getManager().getNextCheckOrInstallInterval();

        int timedAutoDownloadJobId = 550;
        for (AutoDownloadLevelManager.LevelConfig levelConfig : ClientConfig.get().autoDownloadLevelList) {
            if ("timer".equals(levelConfig.condition)) {
                // The post-increment compares before advancing, so the first timer level matches
                // 550; later levels get higher ids and cannot match again.
                if (timedAutoDownloadJobId++ == jobId) {
                    scheduleSingleTimedCheck(tag, jobId, levelConfig, base);
                }
            }
        }
    }

    /**
     * base ignores last check time and level start, unlike rescheduleAll, so it is simply one
     * interval from now.
     */
    private static void rescheduleConditionalCheck(String tag, int jobId, boolean needCharge, boolean needIdle) {
        long base = System.currentTimeMillis() + AutoDownloadLevelManager.getManager().getNextCheckOrInstallInterval();
        scheduleConditionalCheck(tag, jobId, base, needCharge, needIdle);
    }

    /**
     * Example: window 2~5 with target 03:40 gives a deadline of 06:40; both target and deadline
     * are turned into delays from now. force is true, so any pending job with this id is replaced.
     */
    private static void scheduleSingleTimedCheck(String tag, int jobId, AutoDownloadLevelManager.LevelConfig nextConfig, long base) {

        if (!needAutoDownloadJob()) {
            SafeJobScheduler.cancel(jobId);
            return;
        }

        long target = getTimedAutoCheckDownloadTime(nextConfig, base);
        long now = System.currentTimeMillis();
        long deadline = (nextConfig.end - nextConfig.start) * 3600000L + target;

        final JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(AppGlobals.getContext(), AutoDownloadScheduler.class));

        // After the deadline the system runs the job even when the network is unsuitable;
        // onStartJobNeedAsync then only rebooks it.
        builder.setOverrideDeadline(deadline - now);
        // Persisted jobs survive a reboot, so the chain of checks goes on without the app being
        // opened.
        builder.setPersisted(true);

        if (schedule(builder, tag, target, true, false, false)) {
            Log.toDisk.d(TAG, "[AutoDownload] " + tag + " check job set in id " + jobId
                    + ": " + nextConfig.start + "~" + nextConfig.end + " @" + nextConfig.chance
                    + " -> " + TextUtils.getTimeString(target));
        }
    }

    /**
     * There is no override deadline, so the job waits as long as needed for charging or idle plus
     * an unmetered network.
     */
    private static void scheduleConditionalCheck(String tag, int jobId, long base, boolean needCharge, boolean needIdle) {

        if (!needAutoDownloadJob()) {
            SafeJobScheduler.cancel(jobId);
            return;
        }

        final JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(AppGlobals.getContext(), AutoDownloadScheduler.class));

        builder.setPersisted(true);

        if (schedule(builder, tag, base, true, needCharge, needIdle)) {
            Log.toDisk.d(TAG, "[AutoDownload] " + tag + " check job set in id " + jobId + " -> " + TextUtils.getTimeString(base));
        }
    }

    private static void runInstall(String tag) {
        Log.toDisk.i("AutoDownloadScheduler", "[AutoDownload] start download install by " + tag);
        AutoDownloadManager.getManager().performAutoDownload(tag);
    }

    /**
     * Gates in order: job wanted, something to install, screen off, test tag, then run now or
     * delay. Example: delay 300000 ms, screen locked at 10:00, now 10:06 with a free network
     * installs at once; at 10:02 job 501 is booked for now + 5 min, not lock time + 5 min.
     */
    public static void scheduleDelayedInstall(final String tag, boolean discardWhenNoNotInstall) {
        if (!needAutoDownloadJob()) {
            return;
        }

        if (!AutoDownloadManager.getManager().needAutoDownloadInstall()) {
            Log.i(TAG, "[AutoDownload] install job not needed");
            if (discardWhenNoNotInstall) {
                AutoDownloadLevelManager.getManager().onCompleteAllAutoDownload();
            }
            return;
        }

        if (!AutoDownloadManager.canAutoDownloadByScreenState()) {
            Log.w(TAG, "[AutoDownload] screen is on, do not schedule install");
            return;
        }

        if (TextUtils.equals(tag, "testAutoDownload")) {
            runInstall(tag);
            return;
        }

        long lockScreenDelay = ClientConfig.get().autoDownloadDelay;
        long currentTime = System.currentTimeMillis();
        // Idle, timer and a zero delay skip waiting for the lock-screen delay, but every path
        // still needs a free network to install at once.
        if (((ScreenReceiver.getLockScreenTime() > 0 && currentTime - ScreenReceiver.getLockScreenTime() >= lockScreenDelay)
                || tag.equals("idle")
                || tag.equals("timer")
                || lockScreenDelay == 0)
                && MarketUtils.isFreeNetworkConnected()) {

            Log.toDisk.d(TAG, "[AutoDownload] install job run immediately");
            runInstall(tag);
            return;
        }

        JobInfo.Builder builder = new JobInfo.Builder(501,
                new ComponentName(AppGlobals.getContext(), AutoDownloadScheduler.class));

        long target = currentTime + lockScreenDelay;
        // Without force, a pending 501 is kept, so its earlier target wins; schedule also gives
        // 501 the unmetered-network constraint.
        if (schedule(builder, tag, target, false, false, false)) {
            Log.toDisk.d(TAG, "[AutoDownload] delayed install job " + tag + " set in id "
                    + 501 + ", after "
                    + lockScreenDelay + "ms");
        }
    }

    /**
     * Every job booked here needs an unmetered network, and minimum latency is the target minus
     * now. Without force, an already pending id leaves the call with false, so callers skip their
     * log line.
     */
    private static boolean schedule(JobInfo.Builder builder, String tag, long targetTime, boolean force, boolean charge, boolean idle) {
        builder.setMinimumLatency(targetTime - System.currentTimeMillis());
        builder.setRequiresCharging(charge);
        builder.setRequiresDeviceIdle(idle);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("autoDownloadSource", tag);
        bundle.putLong(EXTRA_SET_TIME, System.currentTimeMillis());
        bundle.putLong(EXTRA_TARGET_TIME, targetTime);
        bundle.putInt(EXTRA_NEED_CHARGE, charge ? 1 : 0);
        bundle.putInt(EXTRA_NEED_IDLE, idle ? 1 : 0);
        builder.setExtras(bundle);

        JobInfo jobInfo = builder.build();
        if (!force) {
            for (JobInfo job : SafeJobScheduler.getAllPendingJobs()) {
                if (job.getId() == jobInfo.getId()) {
                    Log.d(TAG, "[AutoDownload] jobId " + job.getId() + " exist");
                    return false;
                }
            }
        }
        SafeJobScheduler.schedule(jobInfo);
        return true;
    }

    // app 启动时 schedule JobSchedule, JobSchedule 启动时再启动后台服务
    public static void scheduleAutoDownloadOnAppStart() {

        // Runs only after the user agreement, off the main thread, and books nothing while any
        // check job is pending, so app starts don't reset the randomized times; job 800 also ends
        // up here.
        UserAgreement.runWithUserAgreement(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.runInAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "[AutoDownload] scheduleAutoDownloadOnAppStart");
                        if (isAutoDownloadJobExist()) {
                            return;
                        }
                        rescheduleAll();
                    }
                });
            }
        });

    }

    public static void scheduleAutoDownloadDelaySetOnAppStart() {

        UserAgreement.runWithUserAgreement(() -> {

            ThreadUtils.runInAsyncTask(() -> {

                Log.i(TAG, "[AutoDownload] app start set auto download delay job!");

                // Books job 800 only when neither job 800 nor a check job is pending.
                if (isDelaySetAutoDownloadJobExist() || isAutoDownloadJobExist()) {
                    return;
                }

                scheduleDelayedSetJob();
            });
        });
    }

    /**
     * Example: an interval of 10 minutes gives latency 600000 ms and deadline 601000 ms, so the
     * job fires about on time. No network or charge constraint is set, and the source tag is not
     * read when job 800 runs.
     */
    public static void scheduleDelayedSetJob() {

        long delayTime = ClientConfig.get().autoDownloadDelaySetInterval * 60000L;

        JobInfo.Builder builder = new JobInfo.Builder(800,
                new ComponentName(AppGlobals.getContext(), AutoDownloadScheduler.class));

        builder.setMinimumLatency(delayTime);
        builder.setRequiresCharging(false);
        builder.setRequiresDeviceIdle(false);
        builder.setOverrideDeadline(delayTime + 1000);
        builder.setPersisted(true);

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("autoDownloadSource", "delaySetTimer");
        bundle.putLong(EXTRA_SET_TIME, System.currentTimeMillis());
        bundle.putLong(EXTRA_TARGET_TIME, System.currentTimeMillis() + delayTime);
        builder.setExtras(bundle);

        SafeJobScheduler.schedule(builder.build());
        Log.i(TAG, "[AutoDownload] set delay job success : jobId " + 800
                + ", after " + delayTime + "ms");
    }

    /**
     * When no check job is pending, this only starts the service to bring the process up;
     * onStartCommand logs and stops itself without booking anything.
     */
    public static void tryScheduleAutoDownloadInMainProcess() {
        if (isAutoDownloadJobExist()) {
            return;
        }
        AppGlobals.startService(new Intent(AppGlobals.getContext(), AutoDownloadScheduler.class));
    }
}
