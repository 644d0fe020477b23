/*
 * Retries failed downloads from a persisted JobScheduler job with id 20000. When the job runs,
 * retryDownloads gathers every DownloadInstallInfo whose handler allows a periodic retry. It
 * cancels the job if there are none, and otherwise retries them in priority order on a connected
 * unmetered network or just schedules the next run. schedule adds the job only when none with that
 * id is pending. trySchedule instead replaces a pending job with the given delay, and it does this
 * at most once per five minutes.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.retry;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.SystemClock;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

@TargetApi(21)
public class RetryService extends JobService {
    /**
     * Higher retry types sort first, and within one type the earlier taskStartTime sorts first;
     * for example, ESCAPE (5) comes before API (1), and two API tasks started at 100 and 200 keep
     * that order.
     */
    private static final Comparator<DownloadInstallInfo> COMPARATOR = new Comparator<DownloadInstallInfo>() {
        public int compare(DownloadInstallInfo first, DownloadInstallInfo second) {
            if (first.getRetryHandler().getRetryType() > second.getRetryHandler().getRetryType()) {
                return -1;
            }
            if (first.getRetryHandler().getRetryType() < second.getRetryHandler().getRetryType()) {
                return 1;
            }
            if (first.taskStartTime < second.taskStartTime) {
                return -1;
            }
            return first.taskStartTime > second.taskStartTime ? 1 : 0;
        }
    };
    /**
     * Default delay in ms that trySchedule() gives the job it re-creates.
     */
    private static final long DELAY_RETRY_TIME = 5000;
    /**
     * Each schedule(delay) check runs this many ms after the call.
     */
    private static final long DELAY_SCHEDULE_TIME = 2000;
    /**
     * elapsedRealtime of the last replacement made by trySchedule, starting at 0, so a call is
     * throttled only before 300000 ms of uptime have passed.
     */
    private static long lastTryScheduleTime = 0;
    /**
     * Minimum gap of 300000 ms (five minutes) between job replacements made by trySchedule.
     */
    private static final long MIN_TRY_SCHEDULE_TIME = 300000;
    private static final String TAG = "RetryService";

    /**
     * Ends the current run without asking the system to retry it, then queues the next run after
     * the configured interval.
     */
    private void reschedule(JobParameters jobParameters) {
        jobFinished(jobParameters, false);
        schedule();
    }

    /**
     * Works on a background task because onStartJob returns true, which keeps the job open until
     * reschedule calls jobFinished.
     */
    private void retryDownloads(final JobParameters jobParameters) {
        ThreadUtils.runInAsyncTask(new Runnable() {
            public void run() {
                boolean hasRetryableTask = false;
                ArrayList<DownloadInstallInfo> retryInfos = CollectionUtils.newArrayList(new DownloadInstallInfo[0]);
                for (DownloadInstallInfo info : DownloadInstallInfo.getAll()) {
                    if (info.getRetryHandler().canRetryDownloadPeriodly()) {
                        hasRetryableTask = true;
                        // A Wi-Fi-only task is left out while a metered network is connected, but
                        // it still counts as retryable, so the job is kept for it.
                        if (!info.downloadOnlyWifi() || !MarketUtils.isMeteredNetworkConnected()) {
                            retryInfos.add(info);
                        } else {
                            Log.toDisk.i(RetryService.TAG, "retry download not in wifi: " + info);
                        }
                    }
                }
                if (!hasRetryableTask) {
                    RetryService.cancel();
                } else if (!ConnectivityManagerCompat.isTruelyConnected()) {
                    Log.toDisk.i(RetryService.TAG, "network not connected");
                    RetryService.this.reschedule(jobParameters);
                } else if (MarketUtils.isMeteredNetworkConnected()) {
                    Log.toDisk.i(RetryService.TAG, "no retry in metered network");
                    RetryService.this.reschedule(jobParameters);
                } else {
                    // retryDownloadPeriodly is called for each task in sorted order on this worker
                    // thread, and the next run is scheduled afterwards.
                    Collections.sort(retryInfos, RetryService.COMPARATOR);
                    Iterator<DownloadInstallInfo> iterator = retryInfos.iterator();
                    while (iterator.hasNext()) {
                        DownloadInstallInfo retryInfo = iterator.next();
                        Log.toDisk.i(RetryService.TAG, "retry App : " + retryInfo.displayName + ", error = " + retryInfo.getErrorCode() + ", retryType = " + retryInfo.getRetryHandler().getRetryType() + ", hasRetryCount = " + retryInfo.getRetryHandler().getRetryCount());
                        retryInfo.getRetryHandler().retryDownloadPeriodly();
                    }
                    RetryService.this.reschedule(jobParameters);
                }
            }
        });
    }

    /**
     * The scheduler's result is returned because trySchedule adds the job back only when the
     * cancel succeeds.
     */
    public static boolean cancel() {
        Log.toDisk.i(TAG, "cancelJob");
        return SafeJobScheduler.cancel(20000);
    }

    /**
     * Uses ClientConfig's autoRetryInterval as the delay.
     */
    public static void schedule() {
        schedule(ClientConfig.get().autoRetryInterval);
    }

    public static void trySchedule() {
        trySchedule(DELAY_RETRY_TIME);
    }

    /**
     * Returning true tells JobScheduler that the work continues asynchronously until jobFinished
     * is called.
     */
    public boolean onStartJob(JobParameters jobParameters) {
        Log.toDisk.i(TAG, "onStartJob");
        retryDownloads(jobParameters);
        return true;
    }

    /**
     * Returning false asks the system not to reschedule a job that is stopped mid-run.
     */
    public boolean onStopJob(JobParameters jobParameters) {
        Log.toDisk.i(TAG, "onStopJob");
        return false;
    }

    public static void schedule(final long delayTime) {
        ThreadUtils.runInAsyncTaskDelayed(new Runnable() {
            public void run() {
                // Scans the pending jobs for id 20000; if one is found nothing is scheduled, so
                // repeated calls neither stack jobs nor reset an existing delay.
                Iterator<JobInfo> it = SafeJobScheduler.getAllPendingJobs().iterator();
                boolean needSchedule = true;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (it.next().getId() == 20000) {
                        needSchedule = false;
                        break;
                    }
                }
                Log.toDisk.i(RetryService.TAG, "schedule, needRetryJob: " + needSchedule);
                if (needSchedule) {
                    RetryService.schedule(20000, JobInfo.NETWORK_TYPE_ANY, delayTime);
                }
            }
        }, DELAY_SCHEDULE_TIME);
    }

    public static void trySchedule(final long delayTime) {
        ThreadUtils.runInAsyncTask(new Runnable() {
            public void run() {
                // Calls made within MIN_TRY_SCHEDULE_TIME of the last replacement do nothing; for
                // example, a call 120000 ms after one is ignored.
                if (SystemClock.elapsedRealtime() - RetryService.lastTryScheduleTime > MIN_TRY_SCHEDULE_TIME) {
                    boolean needSchedule = false;
                    for (JobInfo info : SafeJobScheduler.getAllPendingJobs()) {
                        // Only a job that is already pending is replaced: it is cancelled and, if
                        // the cancel succeeds, scheduled again with delayTime. With no pending job
                        // nothing is scheduled and the timestamp stays the same.
                        if (info.getId() == 20000) {
                            needSchedule = RetryService.cancel();
                            break;
                        }
                    }
                    Log.toDisk.i(RetryService.TAG, "trySchedule, needSchedule: " + needSchedule);
                    if (needSchedule) {
                        RetryService.lastTryScheduleTime = SystemClock.elapsedRealtime();
                        RetryService.schedule(20000, JobInfo.NETWORK_TYPE_ANY, delayTime);
                    }
                }
            }
        });
    }

    /**
     * Builds a job that needs the given network type and may start no sooner than delayTime ms
     * from now, then logs the wall-clock time that delay corresponds to.
     */
    private static void schedule(int jobId, int networkType, long delayTime) {
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(AppGlobals.getContext(), RetryService.class));
        // Persisted means the job survives a reboot.
        builder.setRequiredNetworkType(networkType).setMinimumLatency(delayTime).setPersisted(true);
        Log.toDisk.i(TAG, "retry job set in id %d -> %s", Integer.valueOf(jobId), TextUtils.getTimeString(System.currentTimeMillis() + delayTime));
        SafeJobScheduler.schedule(builder.build());
    }
}
