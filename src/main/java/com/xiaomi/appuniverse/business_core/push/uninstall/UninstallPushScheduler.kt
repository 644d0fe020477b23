/*
 * Decides when an uninstall push may run and drives it through the job scheduler. App start and
 * the scheduled job both call startService, which passes an enter type to UninstallPushService;
 * that service later calls schedule with the next target time, so the job and the service form a
 * loop. A pending job with id 630 means the loop is already set up, so onAppStart then skips
 * starting the service.
 */
package com.xiaomi.appuniverse.business_core.push.uninstall

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.content.ComponentName
import android.content.Intent

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.service.ForegroundJobService
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

class UninstallPushScheduler : ForegroundJobService() {
    companion object {
        const val TAG = "UninstallPushScheduler"
        const val REF = "autopush_uninstall"
        const val PREF_PUSH_DATA = "uninstall_push_data"

        const val KEY_ENTER_TYPE = "enter_type"
        const val ENTER_TYPE_JOB = "job"
        const val ENTER_TYPE_APP_START = "app_start"
        const val KEY_TIME = "time"
        const val KEY_TITLE = "title"
        const val KEY_CONTENT = "content"

        fun onAppStart() {
            ThreadUtils.runInAsyncTask {
                Log.i(TAG, "[UninstallPush] scheduleAutoUpdateOnAppStart")
                // A pending job will start the service itself when it fires, so starting it here
                // is not needed.
                if (isJobExist()) {
                    return@runInAsyncTask
                }
                if (canShowUninstallPush()) {
                    // With the app_start type the service only refreshes data and reschedules; it
                    // never shows a notification on this path.
                    startService(ENTER_TYPE_APP_START)
                }
            }
        }

        fun isJobExist(): Boolean {
            val jobList = SafeJobScheduler.getAllPendingJobs()
            for (job in jobList) {
                // Must match the id passed to JobInfo.Builder in schedule.
                if (job.id == 630) {
                    return true
                }
            }
            return false
        }

        fun schedule(time: Long) {
            JobInfo.Builder(
                630,
                ComponentName(AppGlobals.getContext(), UninstallPushScheduler::class.java)
            ).apply {
                // The latency is counted from now, so time must be an absolute epoch time in
                // milliseconds, such as the value from getTargetTime.
                setMinimumLatency(time - System.currentTimeMillis())
            }.build().let {
                SafeJobScheduler.schedule(it)
            }
        }

        fun startService(enterType: String) {
            AppGlobals.startService(
                Intent(AppGlobals.getContext(), UninstallPushService::class.java).apply {
                    putExtra(KEY_ENTER_TYPE, enterType)
                }
            )
        }

        fun canShowUninstallPush(): Boolean {
            if (!ClientConfig.get().supportUninstallPush) {
                return false
            }
            val firstLaunchElapseDay = Client.getFirstLaunchElapseDay()
            // Example: with blockUninstallPushDay 7, a first launch 6 days ago returns false and
            // one 7 days ago returns true.
            return firstLaunchElapseDay >= ClientConfig.get().blockUninstallPushDay
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        ThreadUtils.runInAsyncTask {
            startService(ENTER_TYPE_JOB)
        }
        // Returning false tells the system the job is already finished, because the work runs in
        // the started service.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
