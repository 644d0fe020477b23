/*
 * Keeps one persisted background job, id 700, that refreshes cached reverse ad data. schedule runs
 * on a coroutine and checks pending jobs first: if job 700 still has a stored target time in the
 * future, it is left alone; otherwise it is cancelled and rescheduled. The new delay is the
 * refresh interval, randomly shifted when it is over an hour, and the expected run time is saved
 * in the job extras for the next check. When the job runs, onStartJob caches the data on a
 * coroutine and then reports the job finished without a reschedule.
 */
package com.xiaomi.appuniverse.reverse_ad.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.os.PersistableBundle
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler
import com.xiaomi.appuniverse.reverse_ad.cache.ReverseAdCacheDataManager
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import java.util.Random
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReverseAdScheduleService : JobService() {
    companion object {
        private const val TAG = "ReverseAdScheduleService"
        private const val EXTRA_TARGET_TIME = "target_time"

        /**
         * 间隔超过1小时时，随机增减至多60分钟
         */
        private fun getDispersedInterval(originRefreshInterval: Long): Long {
            // Example: 7,200,000 ms (2 h), a true coin flip and nextInt 25 give 25 × 60,000 +
            // 7,200,000 = 8,700,000 ms. nextInt(60) returns 0 to 59, so the shift is under an hour
            // either way.
            if (originRefreshInterval <= 3600000L) return originRefreshInterval
            return (if (Random().nextBoolean()) Random().nextInt(60) else -Random().nextInt(60)) * 60000L + originRefreshInterval
        }

        /**
         * 设置定时请求任务
         */
        fun schedule(refreshInterval: Long) {
            GlobalScope.launch {
                val pendingJobs = SafeJobScheduler.getAllPendingJobs()
                pendingJobs.forEach {
                    if (it.id == 700) {
                        // The target is absolute wall-clock millis from the extras. A missing or
                        // non-Long value counts as stale, so the job is cancelled and replaced.
                        val scheduledTime = it.extras.get(EXTRA_TARGET_TIME) as? Long
                        if (scheduledTime != null && scheduledTime > System.currentTimeMillis()) {
                            Log.i(
                                TAG, "The job 700 has been scheduled."
                            )
                            // Leaves the whole coroutine, so no new job is built and the existing
                            // schedule stays as it is.
                            return@launch
                        } else {
                            SafeJobScheduler.cancel(700)
                        }
                    }
                }

                val finalRefreshInterval: Long = getDispersedInterval(refreshInterval)
                val builder = JobInfo.Builder(700,
                    ComponentName(AppGlobals.getContext(), ReverseAdScheduleService::class.java))
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                builder.setMinimumLatency(finalRefreshInterval)
                // The deadline is one second after the minimum latency, so the job is due almost
                // exactly at the dispersed interval.
                builder.setOverrideDeadline(finalRefreshInterval + 1000)
                builder.setPersisted(true)
                val extras = PersistableBundle()
                // Saved at schedule time so that later schedule calls can tell whether this job is
                // still waiting.
                extras.putLong(EXTRA_TARGET_TIME, System.currentTimeMillis() + finalRefreshInterval)
                builder.setExtras(extras)
                SafeJobScheduler.schedule(builder.build())

                Log.i(
                    TAG,
                    "will start reverse ad job 700"
                )
            }
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        if (params != null && !MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            // Returning true tells the system the work goes on after this method returns;
            // jobFinished with false marks it done with no retry once caching completes.
            GlobalScope.launch {
                ReverseAdCacheDataManager.cacheData()
                jobFinished(params, false)
            }
            return true
        } else {
            Log.i(TAG, "onStartJob DEBUG_SILENCE_SCENE_ENABLE=${MarketUtils.DEBUG_SILENCE_SCENE_ENABLE}")
            // With null params or the silence debug flag set, the job ends at once and nothing is
            // cached.
            return false
        }
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.i(TAG, "onStopJob job 700")
        // false asks for no retry when the system stops the job; the coroutine started in
        // onStartJob is not cancelled here.
        return false
    }
}
