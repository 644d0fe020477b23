/*
 * Schedules and runs two persisted background jobs through the platform JobScheduler: job 20100
 * calls CachedConnection.updateLocalCache and job 20200 sets CmsVideoManager.curScene and fetches
 * the video list. schedule queues both through executeJob, which skips an ID that is already
 * pending and otherwise builds a JobInfo carrying the force flag as an int extra. onStartJob reads
 * that extra back, runs the work on the serial executor and calls jobFinished itself.
 */
package com.xiaomi.appuniverse.service

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.os.Build
import android.os.PersistableBundle
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler
import com.xiaomi.appuniverse.common.component.focus_video.CmsVideoManager
import com.xiaomi.appuniverse.model.CachedConnection
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadExecutors
import com.xiaomi.appuniverse.util.ThreadUtils
import java.util.Random

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class CommonMarketService : JobService() {

    /**
     * Returning true tells the system that the work continues on another thread, so each branch
     * calls jobFinished with reschedule set to false once it is done.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        if (params == null) return false
        // While the debug flag is set, every job is declined and reports no pending work.
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "onStartJob DEBUG_SILENCE_SCENE_ENABLE:true")
            return false
        }
        Log.i(TAG, "onStartJob " + params.jobId)
        when (params.jobId) {
            20100 -> {
                // executeJob stores this extra as 0 or 1, and a missing key reads as 0, so in that
                // case the job runs as not forced.
                val forceCheck = params.extras.getInt(EXTRA_FORCE_CHECK, 0) != 0
                ThreadUtils.runOnExecutor(Runnable {
                    // The argument is the inverse of the flag, so a forced job calls
                    // updateLocalCache(false).
                    CachedConnection.updateLocalCache(!forceCheck)
                    jobFinished(params, false)
                }, ThreadExecutors.EXECUTOR_SERIAL)
            }

            20200 -> {
                ThreadUtils.runOnExecutor(Runnable {
                    CmsVideoManager.curScene = "market_service"
                    CmsVideoManager.fetchVideoList()
                    jobFinished(params, false)
                }, ThreadExecutors.EXECUTOR_SERIAL)
            }

        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Log.i(TAG, "onStopJob")
        return false
    }

    companion object {
        const val TAG = "CommonMarketService"
        const val EXTRA_FORCE_CHECK = "extra_force_check"
        /**
         * Both IDs use the same delay rule, and an ID that is already pending is left as it is, so
         * a forced call does not shorten an existing non-forced wait.
         */
        fun schedule(forceCheck: Boolean) {
            executeJob(20100, forceCheck)
            executeJob(20200, forceCheck)
        }

        /**
         * nextInt(30) yields a value from 0 to 29. A draw of 12 gives (30 + 12) * 60_000 =
         * 2_520_000 ms, which is 42 minutes.
         */
        fun executeJob(jobId: Int, forceCheck: Boolean = false) {
            // Forced checks start after 10 seconds, others after a random 30-59 minutes
            val l = if (forceCheck) {
                10_000L
            } else {
                (30 + Random().nextInt(30)) * 60_000L
            }
            var jobExists = false
            // The scan matches on jobId alone, so a pending job blocks rescheduling whatever its
            // extras or delay are.
            for (jobInfo in SafeJobScheduler.getAllPendingJobs()) {
                if (jobInfo.id == jobId) {
                    jobExists = true
                    break
                }
            }
            if (!jobExists) {
                // The JobInfo is built and scheduled off the calling thread through
                // runInAsyncTask.
                ThreadUtils.runInAsyncTask(Runnable {
                    val componentName = ComponentName(AppGlobals.getContext(), CommonMarketService::class.java)
                    val pm = PersistableBundle()
                    pm.putInt(EXTRA_FORCE_CHECK, if (forceCheck) 1 else 0)
                    val job = JobInfo.Builder(jobId, componentName).apply {
                        setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        setMinimumLatency(l)
                        // A persisted job survives a device reboot, and the platform allows this
                        // only when the app holds the RECEIVE_BOOT_COMPLETED permission.
                        setPersisted(true)
                        setExtras(pm)
                    }
                    Log.i(TAG, "will start job $jobId at -> %s", TextUtils.getTimeString(System.currentTimeMillis() + l))
                    SafeJobScheduler.schedule(job.build())
                })
            } else {
                Log.w(TAG, "The job $jobId has been scheduled.")
            }
        }
    }
}
