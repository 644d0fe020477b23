/*
 * Job service whose job, when it starts, calls OngoingNotificationService.tryStopAndStartService
 * on an async task. schedule only forwards a JobInfo that the caller builds to SafeJobScheduler.
 */
package com.xiaomi.appuniverse.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler
import com.xiaomi.appuniverse.ui.OngoingNotificationService
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

class OngoingNotificationScheduler: ForegroundJobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        ThreadUtils.runInAsyncTask(Runnable { startService() })
        Log.i(TAG, "onStartJob")
        // Returning false marks the job as done at once, because the work is handed off and not
        // tracked, so the system neither waits for it nor reschedules it.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.i(TAG, "onStopJob")
        return false
    }

    companion object {
        const val TAG = "OngoingNotificationScheduler"
        fun schedule(jobInfo: JobInfo) {
            SafeJobScheduler.schedule(jobInfo)
        }

        fun startService() {
            OngoingNotificationService.tryStopAndStartService()
        }
    }
}
