/*
 * Schedules, reschedules and runs the JobScheduler jobs that drive automatic app update checks and
 * installs. Check jobs are keyed by id: 1 waits for charging, 2 waits for device idle, and 50
 * upward are random timed windows built from the configured update levels. Id 0 is a delayed
 * install job that the screen turning on cancels. When a job fires, onStartJobNeedAsync
 * reschedules the same check for the next interval and then starts the check service.
 * onUpdateChecked chains back into scheduleDelayedInstall and rescheduleAll. The charge-trigger
 * time is static, in-memory state shared between the charge job and the screen-off handler, so it
 * resets when the process restarts.
 */
package com.xiaomi.appuniverse.business_core.update.auto;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.format.DateUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.update.auto.UpdateLevelManager.LevelConfig;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.receiver.BatteryMonitor;
import com.xiaomi.appuniverse.receiver.ScreenReceiver;
import com.xiaomi.appuniverse.service.ForegroundJobService;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.SilentUpdateUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoUpdateScheduler extends ForegroundJobService {
  private static final String TAG = "AutoUpdateScheduler";

  /**
   * Window in milliseconds (20 s) after a charge job fires during which a screen-off counts as the
   * charge-driven install trigger.
   */
  private static final long MAX_PLUG_IN_SCREEN_ON_TIME = 20000;
  private static long sLastChargeTriggerTime = 0;
  private static final String REF_DELAY_INSTALL = "delayInstall";

  public static final String EXTRA_TARGET_TIME = "targetTime";
  public static final String EXTRA_SET_TIME = "setTime";
  private static final String EXTRA_NEED_CHARGE = "needCharge";
  private static final String EXTRA_NEED_IDLE = "needIdle";
  private static final String KEY_JOB_ID = "jobId";

  /**
   * Timed check jobs use ids 50 to 99. rescheduleAllNeedAsync hands them out from 50 upward, one
   * per timer level.
   */
  public static boolean isTimedUpdateJob(int id) {
    return id >= 50 && id < 100;
  }

  private static boolean needAutoUpdateJob() {
    return !MarketUtils.isXSpace() && MarketUtils.needCheckUpdate();
  }

  // whether a charge, idle or timed check job is already pending
  private static boolean isUpdateJobExist() {
    for (JobInfo info : SafeJobScheduler.getAllPendingJobs()) {
      int id = info.getId();
      if (id == 1 || id == 2) {
        if (MarketUtils.DEBUG) {
          Log.v(TAG,  "[Update] job exist: " + info.getId());
        }
        return true;
      } else if (isTimedUpdateJob(info.getId())) {
        if (MarketUtils.DEBUG) {
          Log.v(TAG,  "[Update] job exist: " + info.getId());
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Cancels ids 1 to 99, which are the charge, idle and timed checks. The delayed install job 0 is
   * left pending.
   */
  public static void cancelAll() {
    for (JobInfo info : SafeJobScheduler.getAllPendingJobs()) {
      if (info.getId() >= 1 && info.getId() <= 99) {
        SafeJobScheduler.cancel(info.getId());
      }
    }
  }

  public static void dump(PrintWriter pw) {
    pw.println();
    pw.println("AutoUpdateJobs:");
    List<JobInfo> jobs = SafeJobScheduler.getAllPendingJobs();
    // Sorting by id lists job 0 first, then 1 and 2, then the timed jobs in order.
    Collections.sort(jobs, new Comparator<JobInfo>() {
      @Override
      public int compare(JobInfo a, JobInfo b) {
        return a.getId() - b.getId();
      }
    });

    for (JobInfo info : jobs) {
      if (Constants.JobId.isAutoUpdateJobId(info.getId())) {
        long targetTime = info.getExtras().getLong(AutoUpdateScheduler.EXTRA_TARGET_TIME);
        pw.println(String.format("[%s] %s, network: %s, idle: %s, charge: %s",
            info.getId(), TextUtils.getTimeString(targetTime),
            info.getNetworkType(), info.isRequireDeviceIdle(), info.isRequireCharging()));
      }
    }
  }

  public static void onScreenOn() {
    SafeJobScheduler.cancel(0);
  }

  /**
   * The charge case wins only when a charge job started within the last 20 s. For example, a
   * charge job at t and screen off at t+15000 ms installs with source "charge" and suffix
   * "FromLock". Otherwise charging-plus-lock is tried first and plain lock screen second, and the
   * first activated condition schedules the install.
   */
  public static void onScreenOff() {
    long now = System.currentTimeMillis();
    if (now >= sLastChargeTriggerTime && now - sLastChargeTriggerTime < MAX_PLUG_IN_SCREEN_ON_TIME) {
      if (!UpdateLevelManager.getManager().isConditionActivated("charge")) {
        Log.d(TAG, "don't start install update because condition not activated: charge");
        return;
      }
      scheduleDelayedInstall(
          "charge", "FromLock", false);
      return;
    } else {
      if (BatteryMonitor.isCharging() && UpdateLevelManager.getManager().isConditionActivated("lockScreenWhenCharge")) {
        scheduleDelayedInstall(
            "lockScreenWhenCharge", "", false);
        return;
      } else {
        Log.d(TAG, "don't start install update because condition not activated: lockScreenWhenCharge");
      }

      if (UpdateLevelManager.getManager().isConditionActivated("lockScreen")) {
        scheduleDelayedInstall(
            "lockScreen", "", false);
      } else {
        Log.d(TAG, "don't start install update because condition not activated: lockScreen");
      }
    }
  }

  public static void onAutoUpdatePrefChange() {
    // cancelAll runs on the caller's thread, but rescheduling is posted to an async task, so for a
    // short time no check jobs are pending.
    cancelAll();
    rescheduleAll();
  }

  public static void rescheduleAll() {
    ThreadUtils.runInAsyncTask(AutoUpdateScheduler::rescheduleAllNeedAsync);
  }

  public static void rescheduleAllNeedAsync() {
    UpdateLevelManager manager = UpdateLevelManager.getManager();
    // Earliest start for every level is the later of two times: the last check plus the next
    // interval, or now plus the configured install interval in hours. With an install interval of
    // 2, the second bound is now + 7,200,000 ms.
    long minTime = Math.max(manager.getLastCheckTime() + manager.getNextCheckOrInstallInterval(),
        System.currentTimeMillis() + ClientConfig.get().autoUpdateInstallInterval * DateUtils.HOUR_IN_MILLIS);
    Log.toDisk.i(TAG, "[Update] rescheduleAll");

    int timerId = 50;
    Set<String> conditions = UpdateLevelManager.getManager().getCanActiveConditions();
    // Only levels whose condition is currently allowed get a job. A level's own start time can
    // push its job later than minTime but never earlier.
    for (LevelConfig config : ClientConfig.get().updateLevelList) {
      if (!conditions.contains(config.condition)) {
        continue;
      }
      long startTime = Math.max(minTime, manager.getLevelStartTime(config));
      switch (config.condition) {
        case "charge":
          AutoUpdateScheduler.scheduleConditionalCheck(config.condition,
              1, startTime, true, false);
          break;
        case "idle":
          AutoUpdateScheduler.scheduleConditionalCheck(config.condition,
              2, startTime, false, true);
          break;
        case "timer":
          // timerId counts only the timer levels that pass the condition filter above, in list
          // order.
          AutoUpdateScheduler.scheduleSingleTimedCheck("timer",
              timerId++, config, startTime);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Walks every timer level in list order, numbering from 50, and reschedules only the one whose
   * number equals jobId. If none matches, nothing is scheduled and the fired job is not replaced.
   */
  private static void rescheduleSingleTimedCheck(String source, int jobId) {
    long now = System.currentTimeMillis();
    long startTime = now + UpdateLevelManager.getManager().getNextCheckOrInstallInterval();

    int timerId = 50;
    for (LevelConfig config : ClientConfig.get().updateLevelList) {
      if ("timer".equals(config.condition)) {
        if (timerId++ == jobId) {
          scheduleSingleTimedCheck(source, jobId, config, startTime);
        }
      }
    }
  }

  private static void rescheduleConditionalCheck(String source, int jobId, boolean needBatteryCheck, boolean needIdle) {
    long now = System.currentTimeMillis();
    long startTime = now + UpdateLevelManager.getManager().getNextCheckOrInstallInterval();
    scheduleConditionalCheck(source, jobId, startTime, needBatteryCheck, needIdle);
  }


  /**
   * Picks a random hour and minute inside the level's start-to-end hour window, on the day of
   * minTime or later. The random generator is seeded with the current time.
   */
  private static long getTimedAutoCheckUpdateTime(LevelConfig config, long minTime) {
    long startTime = System.currentTimeMillis();
    Random r = new Random(startTime);

    if (minTime < startTime) {
      minTime = startTime;
    }

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(minTime);
    // The hour is start plus a random value below end minus start. With start 2 and end 5 it is 2,
    // 3 or 4. end must exceed start, because nextInt rejects a non-positive bound.
    calendar.set(Calendar.HOUR_OF_DAY, config.start + r.nextInt(config.end - config.start));
    calendar.set(Calendar.MINUTE, (int) (60.0 * r.nextDouble()));

    // If the chosen time of day has already passed relative to minTime, the result moves forward
    // whole days until it lies after minTime.
    while(calendar.getTimeInMillis() <= minTime) {
      calendar.setTimeInMillis(calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
    }

    // Adds whole extra days to spread runs by chance. With chance 0.25, 1/0.25 = 4 times a value
    // in [0,1) truncates to 0 to 3 days. With chance 1 it always adds 0.
    long interval = (int)(1. / config.chance * r.nextDouble()) * DateUtils.DAY_IN_MILLIS;
    calendar.setTimeInMillis(calendar.getTimeInMillis() + interval);
    return calendar.getTimeInMillis();
  }

  private static void scheduleSingleTimedCheck(String source, int jobId, LevelConfig config, long minTime) {
    if (!needAutoUpdateJob()) {
      SafeJobScheduler.cancel(jobId);
      return;
    }
    long targetTime = getTimedAutoCheckUpdateTime(config, minTime);
    long timeNow = System.currentTimeMillis();
    // The window length is end minus start hours, for example 3 hours for 2 to 5. The override
    // deadline is measured from now to the target time plus that window, so the job still runs at
    // the window's end if its network constraint is never met.
    long deadline =  DateUtils.HOUR_IN_MILLIS * (config.end - config.start);

    JobInfo.Builder builder = new JobInfo.Builder(jobId,
        new ComponentName(AppGlobals.getContext(), AutoUpdateScheduler.class));
    // An expired deadline is later detected in onStartJobNeedAsync, which then skips the check.
    builder.setOverrideDeadline(deadline + targetTime - timeNow);
    builder.setPersisted(true);
    schedule(builder, source, targetTime, false, false);
    Log.toDisk.d(TAG, "[Update] " + source + " check job set in id " + jobId + ": "
    + config.start + "~" + config.end
        + " @" + config.chance + " -> " + TextUtils.getTimeString(targetTime));

  }

  private static void scheduleConditionalCheck(String source, int jobId, long startTime,
      boolean needBatteryCheck, boolean needIdle) {
    // When auto-update jobs are not needed, for example in the XSpace profile, any existing job
    // with this id is cancelled instead of being scheduled.
    if (!needAutoUpdateJob()) {
      SafeJobScheduler.cancel(jobId);
      return;
    }
    JobInfo.Builder builder = new JobInfo.Builder(jobId,
        new ComponentName(AppGlobals.getContext(), AutoUpdateScheduler.class));
    builder.setPersisted(true);
    schedule(builder, source, startTime, needBatteryCheck, needIdle);
    Log.toDisk.d(TAG, "[Update] " + source + " check job set in id "
        + jobId + " -> " + TextUtils.getTimeString(startTime));
  }

  public static void onUpdateChecked(String source) {
    scheduleDelayedInstall(source, "FromCheck", true);
    rescheduleAll();
  }

  /**
   * Decides whether to install now, defer, or schedule delayed install job 0. When there is
   * nothing to install and the call came from a finished check, the update levels are told all
   * updates are complete.
   */
  public static void scheduleDelayedInstall(String source,
      String fromString, boolean causedByCheckJob) {
    if (!needAutoUpdateJob()) {
      return;
    }
    if (!AutoUpdateManager.getManager().needDownloadInstallUpdate(source + fromString, "delay_install_check")) {
      Log.i(TAG, "[Update] install job not needed");
      if (causedByCheckJob) {
        UpdateLevelManager.getManager().onCompleteAllUpdate();
      }
      return;
    }

    // Test sources skip the screen-state, delay and network gates entirely.
    if (SilentUpdateUtils.isAutoUpdateTest(source)) {
      runInstall(source, fromString);
      return;
    }

    if (!SilentUpdateUtils.canAutoUpdateByScreenState()) {
      Log.toDisk.i(TAG, "[Update] screen is on, do not schedule install");
      AutoUpdateManager.getManager().tryInstallByConfigLater("_screen_on");
      return;
    }

    long delayMillis = ClientConfig.get().autoUpdateDelay;
    long now = System.currentTimeMillis();

    long lockScreenTime = ScreenReceiver.getLockScreenTime();
    // Runs at once only on a free network and when one of these holds: the screen has been locked
    // for at least the configured delay, the source is idle or timer, or the delay is zero.
    // Otherwise job 0 is scheduled to start after the delay.
    if (((lockScreenTime > 0 && now - lockScreenTime >= delayMillis)
          || source.equals("idle")
          || source.equals("timer")
          || delayMillis == 0)
        && MarketUtils.isFreeNetworkConnected()) {
      Log.toDisk.d(TAG, "[Update] install job run immediately");
      runInstall(source, fromString);
    } else {
      JobInfo.Builder builder = new JobInfo.Builder(0,
          new ComponentName(AppGlobals.getContext(), AutoUpdateScheduler.class));
      builder.setPersisted(true);
      // Passing updateOld false keeps an already pending job 0 and its earlier target, so repeated
      // screen-offs do not keep pushing the install later.
      boolean scheduled = schedule(builder, source, fromString, now + delayMillis, false, false, false);
      if (scheduled) {
        Log.toDisk.d(TAG, "[Update] delayed install job " + source +
            " set in id 0, after " + delayMillis + "ms");
      }
    }
  }

  private static void runInstall(String source, String fromString) {
    Log.toDisk.i(TAG, "[Update] start download install update by " + source);
    AutoUpdateManager.getManager().performAutoUpdate(source, fromString);
  }

  public static void scheduleUpdateOnAppStart() {
    // Scheduling waits for the user agreement and runs off the main thread. An existing charge,
    // idle or timed job means a schedule is already in place.
    UserAgreement.runWithUserAgreement(new Runnable() {
      @Override
      public void run() {
        ThreadUtils.runInAsyncTask(new Runnable() {
          @Override
          public void run() {
            Log.i(TAG, "[Update] scheduleAutoUpdateOnAppStart");
            if (isUpdateJobExist()) {
              return;
            }
            rescheduleAll();
          }
        });
      }
    });

  }

  public static void tryScheduleUpdateInMainProcess() {
    if (isUpdateJobExist()) {
      return;
    }
    // Starting the service only brings up this component; its onStartCommand logs and stops
    // itself.
    Intent intent = new Intent(AppGlobals.getContext(), AutoUpdateScheduler.class);
    AppGlobals.startService(intent);
  }

  /**
   * Check jobs always replace any pending job with the same id.
   */
  private static void schedule(JobInfo.Builder builder, String source, long startTime,
      boolean needBatteryCheck, boolean needIdle) {
    schedule(builder, source, null, startTime, true, needBatteryCheck, needIdle);
  }


  private static boolean schedule(JobInfo.Builder builder, String source, String fromString,
      long startTime, boolean updateOld, boolean needBatteryCheck, boolean needIdle) {
    // Target times are absolute wall-clock values, but JobScheduler takes a latency relative to
    // now, so the delay is recomputed at build time.
    builder.setMinimumLatency(startTime - System.currentTimeMillis());
    builder.setRequiresCharging(needBatteryCheck);
    builder.setRequiresDeviceIdle(needIdle);
    // Every job here requires an unmetered network, which dump reports as the network type.
    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

    PersistableBundle extras = new PersistableBundle();
    extras.putString("updateSource", source);
    if (!TextUtils.isEmpty(fromString)) {
      extras.putString("updateSourceType", fromString);
    }
    extras.putLong(EXTRA_SET_TIME, System.currentTimeMillis());
    extras.putLong(EXTRA_TARGET_TIME, startTime);
    // The charge and idle flags are stored as 0/1 ints because PersistableBundle gained boolean
    // setters only in API 22, above this class's API 21 target. They are read back with != 0.
    extras.putInt(EXTRA_NEED_CHARGE, needBatteryCheck ? 1 : 0);
    extras.putInt(EXTRA_NEED_IDLE, needIdle ? 1 : 0);
    builder.setExtras(extras);

    final JobInfo info = builder.build();
    // Without replacement, a pending job with the same id makes this return false and the new job
    // is discarded.
    if (!updateOld) {
      for (JobInfo job : SafeJobScheduler.getAllPendingJobs()) {
        if (job.getId() == info.getId()) {
          return false;
        }
      }
    }

    SafeJobScheduler.schedule(info);
    return true;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    Log.i(TAG, "app started for schedule update");

    if (MarketUtils.DEBUG && intent.getBooleanExtra("test_auto_update", false)) {
      runInstall("testAutoUpdate", "");
    }

    // The service stops right after starting, and START_NOT_STICKY keeps the system from
    // recreating it.
    stopSelf();
    return START_NOT_STICKY;
  }

  @Override public boolean onStartJob(JobParameters params) {
    // Returning false tells JobScheduler the job is already finished. The actual work runs in an
    // async task outside the job's lifetime, so onStopJob is never relied on.
    ThreadUtils.runInAsyncTask(() -> {
       onStartJobNeedAsync(params);
    });
    return false;
  }


  public boolean onStartJobNeedAsync(JobParameters params) {
    if (params == null) {
      return false;
    }
    if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
      Log.i(TAG, "onStartJob DEBUG_SILENCE_SCENE_ENABLE:" +
          MarketUtils.DEBUG_SILENCE_SCENE_ENABLE);
      return false;
    }

    if (MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER) {
      Log.i(TAG, "onStartJob APP_UNIVERSE_ENABLE_START_JOB_SCHEDULER: " +
          MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER);
      return false;
    }

    AppUsageManager.tryCheckAppUsages();
    int jobId = params.getJobId();
    try {
      // Reading the extras is guarded because a failure here is reported with the job id and SDK
      // level, and the job is then dropped.
      if (params.getExtras().isEmpty()) {
        return false;
      }
    } catch (Exception e) {
      HashMap<String, String> exceptionInfo = new HashMap<>();
      exceptionInfo.put(KEY_JOB_ID, jobId + "");
      exceptionInfo.put("version", Build.VERSION.SDK_INT + ""
      );
      ExceptionUtils.recordException("exception_startAutoUpdateJob", e, exceptionInfo);
      return false;
    }

    String source = params.getExtras().getString("updateSource");
    String fromString = params.getExtras().getString("updateSourceType", "");
    boolean needBatteryCheck = params.getExtras().getInt(EXTRA_NEED_CHARGE, 0) != 0;
    boolean needIdle = params.getExtras().getInt(EXTRA_NEED_IDLE, 0) != 0;
    if (!Constants.JobId.isAutoUpdateJobId(jobId)) {
      return false;
    }

    Log.toDisk.i(TAG, "[Update] job " + jobId + " " + source + fromString + " onStart");

    long targetTime = params.getExtras().getLong(EXTRA_TARGET_TIME);
    long now = System.currentTimeMillis();
    Log.toDisk.v(TAG, "target time: " + TextUtils.getTimeString(targetTime) + ", latency: " +
        TextUtils.getTimeLengthString(now - targetTime));
    long setTime = params.getExtras().getLong(EXTRA_SET_TIME);
    AutoUpdateTracker.trackJobStart(jobId, source + fromString, targetTime, setTime, params.isOverrideDeadlineExpired(), needIdle, needBatteryCheck);

    // Install jobs run the install directly and do not reschedule; a new one is created only
    // through scheduleDelayedInstall.
    if (Constants.JobId.isAutoUpdateInstallJobId(jobId)) {
      AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW",
          REF_DELAY_INSTALL,
          AnalyticParams.commonParams().addExt(KEY_JOB_ID, jobId));
      runInstall(source, fromString);
      return false;
    } else if (jobId == 1) {
      // Records when the charge job fired so that a screen-off within 20 s is treated as
      // charge-triggered.
      sLastChargeTriggerTime = System.currentTimeMillis();
      // The charge job reschedules itself before the battery-level check, so a low battery skips
      // only this run and leaves the next job pending.
      rescheduleConditionalCheck(source, jobId, needBatteryCheck, needIdle);
      if (!SilentUpdateUtils.canAutoUpdateByBatteryLevel()) {
        Log.i(TAG, "[Update] charge job triggered but battery level is not satisfied");
        return false;
      }
    } else if (jobId == 2) {
      rescheduleConditionalCheck(source, jobId, needBatteryCheck, needIdle);
    } else if (isTimedUpdateJob(jobId)) {
      // Each timed job replaces only itself, placing a new random time one check interval or more
      // ahead.
      rescheduleSingleTimedCheck(source, jobId);
    }

    // Rescheduling has already happened above, so a job that runs only because its deadline
    // expired skips the check but keeps its successor.
    if (params.isOverrideDeadlineExpired()) {
      Log.toDisk.i(TAG, "[Update] job started by deadline expired, ignore");
      return false;
    }

    // The check service is expected to report back through onUpdateChecked, which may schedule an
    // install and reschedules all check jobs.
    CheckUpdateService.startService(source, jobId);
    return false;
  }

  @Override public boolean onStopJob(JobParameters params) {
    return false;
  }

}
