/*
 * Schedules one-off, persisted jobs that later decide whether to show a promotion activation
 * notification for an installed package. schedule picks a free job id from a band tied to the
 * activation count: 650–660 for count 2 and 661–670 for count 3. It stores the package, count and
 * times as extras and hands the job to SafeJobScheduler. When the job fires, onStartJob moves the
 * work to a background task, which checks the install record, install age and app usage before any
 * notification is shown. Job ids are shared with the system scheduler, so getActiveJobId reads the
 * pending jobs on every call to avoid reusing a live id.
 */
package com.xiaomi.appuniverse.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.os.PersistableBundle

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler
import com.xiaomi.appuniverse.data.AppUsageManager
import com.xiaomi.appuniverse.model.AppUsageStat
import com.xiaomi.appuniverse.model.InstallRecord
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PromoteActivationUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.TimeUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PromoteActiveCheckService : JobService() {
    companion object {
        private const val TAG = "PromoteActiveCheckService"
        private const val EXTRA_TARGET_TIME = "targetTime"
        private const val EXTRA_SET_TIME = "setTime"

        //48小时
        const val TWO_DAYS = 48
        /**
         * Extras key for the activation count, read back under the same name in
         * onStartJobNeedAsync.
         */
        private const val KEY_ACTIVE_APP_COUNT = "activeAppCount"
        private val CLEAR_JOB_COUNT = 5
        /**
         * Cancels ids startJobId through startJobId + CLEAR_JOB_COUNT inclusive, which is six ids:
         * for 650 that is 650 to 655.
         */
        private fun clearHalfJobs(startJobId: Int) {
            for (jobId in startJobId..startJobId + CLEAR_JOB_COUNT) {
                Log.i(TAG, "clearHalfJobs $jobId")
                SafeJobScheduler.cancel(jobId)
            }
        }

        /**
         *获取有效的jobId
         */
        @Synchronized
        private fun getActiveJobId(startJobId: Int, endJobId: Int): Int {
            val allJobs = getAllJobs()
            var targetJobId = startJobId
            var lastJobId = 0
            var i = startJobId
            while (i <= endJobId) {
                if (!jobExist(i, allJobs)) {
                    //startJobId到i - 1之间开启的job都存在，i可用
                    targetJobId = i
                    break
                }
                // lastJobId only reaches endJobId when the loop never breaks early, meaning every
                // id in the band is taken.
                lastJobId = i
                if (i == endJobId) {
                    break
                }
                i++
            }
            //lastJobId大于等于endJobId，表示startJobId到endJobId之间开启的job都存在
            if (lastJobId >= endJobId) {
                //清理一下前面失效的定时器，尽量不用再次运行才清理
                //如果失效个数太多也会有问题，可以调小该范围
                clearHalfJobs(startJobId)
            }
            return targetJobId
        }

        private fun getAllJobs(): List<JobInfo> {
            return SafeJobScheduler.getAllPendingJobs()
        }

        /**
         * Covers both bands used by getJobId; a job with any other id that reaches this service
         * ends without doing anything.
         */
        private fun isPromoteActiveJobId(jobId: Int): Boolean {
            return jobId in 650..670
        }

        /**
         * Any count other than 2 or 3 gives null, and schedule then creates no job.
         */
        fun getJobId(activeAppCount: Int): Int? {
            return when {
                activeAppCount == 2 -> {
                    //650~660给二次激活使用
                    getActiveJobId(650, 660)
                }
                activeAppCount == 3 -> {
                    //661~670给次日激活使用
                    getActiveJobId(661, 670)
                }
                else -> {
                    null
                }
            }
        }

        private fun jobExist(jobId: Int, allJobs: List<JobInfo>): Boolean {
            allJobs.forEach {
                if (it.id == jobId) {
                    return true
                }
            }
            return false
        }

        fun schedule(targetTime: Long, packageName: String, activeAppCount: Int) {

            // Picking an id queries the scheduler, so this work runs in a coroutine off the
            // caller's thread; the coroutine is not tied to any lifecycle.
            GlobalScope.launch {
                getJobId(activeAppCount)?.let {
                    val builder = JobInfo.Builder(
                        it,
                        ComponentName(AppGlobals.getContext(), PromoteActiveCheckService::class.java)
                    )
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    // The delay is measured from now. A target 10 minutes ahead gives a minimum
                    // latency of 600000 ms and a deadline of 601000 ms, a one-second window. A
                    // target already in the past gives a negative delay.
                    val latency = targetTime - System.currentTimeMillis()
                    builder.setMinimumLatency(latency)
                    builder.setOverrideDeadline(latency + 1000)
                    // Persisted jobs survive a reboot, so everything the job needs travels in the
                    // extras.
                    builder.setPersisted(true)
                    val extras = PersistableBundle()
                    extras.putLong(EXTRA_SET_TIME, System.currentTimeMillis())
                    extras.putLong(EXTRA_TARGET_TIME, targetTime)
                    extras.putString("packageName", packageName)
                    extras.putInt(KEY_ACTIVE_APP_COUNT, activeAppCount)
                    builder.setExtras(extras)
                    SafeJobScheduler.schedule(builder.build())
                    Log.i(TAG, "will start job $it  $activeAppCount")
                }
            }
        }
    }

    /**
     *判断是否需要发送次日激活推送
     */
    private fun needSendNextDayActive(
        activeAppCount: Int,
        it: InstallRecord,
        packageName: String?,
        lastUseTime: AppUsageStat?
    ) = activeAppCount == 3 && it.isActive && !TextUtils.isEmpty(packageName) && it.installTime > 0 && lastUseTime != null && !TimeUtils.isInSameDay(System.currentTimeMillis(), lastUseTime.lastInteractTime)

    /**
     * Hands the checks to a background task and returns false at once, so the scheduler treats the
     * job as finished when this returns.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        ThreadUtils.runInAsyncTask { onStartJobNeedAsync(params) }
        return false
    }

    /**
     * Returns true only when a notification was shown, and every failed guard returns false. The
     * checks run in this order: empty extras, the two MarketUtils switches, the id band, then the
     * install record.
     */
    private fun onStartJobNeedAsync(params: JobParameters?): Boolean {
        Log.i(TAG, "onStartJob ${params?.jobId}")
        params?.let { it ->
            if (it.extras.isEmpty) {
                return false
            }
            if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
                Log.i(TAG, "onStartJob DEBUG_SILENCE_SCENE_ENABLE:${MarketUtils.DEBUG_SILENCE_SCENE_ENABLE}")
                return false
            }
            if (MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER) {
                Log.i(TAG, "onStartJob APP_UNIVERSE_ENABLE_START_JOB_SCHEDULER: ${MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER}")
                return false
            }
            val jobId = it.jobId
            if (!isPromoteActiveJobId(jobId)) {
                return false
            }
            val packageName = it.extras.getString("packageName")
            // getInt gives 0 when the key is missing, and 0 then fails the 2..3 check below.
            val activeAppCount = it.extras.getInt(KEY_ACTIVE_APP_COUNT)
            Log.i(TAG, "onStartJob $jobId  packageName : $packageName  $activeAppCount")
            // A package with no install record ends the job without a notification.
            InstallRecord.get(packageName)?.let {

                //没有到达激活提醒次数，或者推送天数超过规定
                if (activeAppCount !in 2..3) {

                    return false
                }
                //安装时间超过规定的时间
                val installTime = it.installTime
                val currentTime = System.currentTimeMillis()

                // 48 hours is 172800000 ms, so a package installed 49 hours ago stops here.
                if (currentTime - installTime > TWO_DAYS * 3600 * 1000L) {
                    Log.i(TAG, "安装时间超过48小时")
                    return false
                }
                // The external deeplink is removed before either notification is built from
                // refInfo.
                if (it.refInfo != null) {
                    val refInfo = it.refInfo
                    if (!TextUtils.isEmpty(refInfo.extDeeplink))
                        refInfo.removeExtDeeplink()
                }

                // For count 2, the only requirement is that the record is not yet active; usage
                // data is not read on this path.
                if (activeAppCount == 2 && !it.isActive) {

                    Log.i(TAG, "发送二次激活通知 $jobId  ${it.displayName}  ${it.packageName}")

                    PromoteActivationUtils.instance.showNotification(it.refInfo, it.appId, activeAppCount)

                    return true
                }

                // This blocking fetch is reached for count 3, or for count 2 when the record is
                // already active; in that second case needSend is always false.
                val appUsages = AppUsageManager.getAllAppUsagesWithAdjustSync()

                val lastUseTime: AppUsageStat? = appUsages[packageName]
                // Sends only for count 3 on an active record that has a usage entry whose last
                // interaction was not today. For example, a package used yesterday and checked
                // today passes.
                val needSend = needSendNextDayActive(activeAppCount, it, packageName, lastUseTime)

                if (needSend) {

                    Log.i(TAG, "发送次日激活通知 $jobId  ${it.displayName} ${it.packageName}")

                    PromoteActivationUtils.instance.showNotification(it.refInfo, it.appId, activeAppCount)

                    return true
                }
            }
        }
        return false
    }

    /**
     * Returning false asks the scheduler not to retry the job after it is stopped.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Log.i(TAG, "onStopJob ${params?.jobId}")
        return false
    }

}
