/*
 * Measures download speed on Wi-Fi by sampling the device's total received bytes every 500 ms and
 * keeping the highest rate seen. asyncStart hands off to syncStart on a background task. syncStart
 * checks the experiment switch, user agreement and Wi-Fi, then starts the timer. Each timer tick
 * updates the shared counters; after six ticks with the limit flag set, testSpeedFinish publishes
 * the peak, resets the state and notifies the listener.
 */
package com.xiaomi.appuniverse.util.speed

import android.net.TrafficStats
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NetworkType
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement
import java.util.Timer
import java.util.TimerTask
import kotlin.LazyThreadSafetyMode

class SpeedTestManager {

    /**
     * Non-null only while a test's timer is scheduled; testSpeedFinish nulls it so a later start
     * can build a new Timer.
     */
    private var timer: Timer? = null
    /**
     * Stays -1 until the first test finishes, then holds that test's peak in KB/s.
     */
    var speed: Long = -1L
    private var speedTestListener: OnSpeedTestListener? = null
    private var curTempSpeed = 0L
    private var lastTotalRxBytes: Long = 0
    private var lastTimeStamp: Long = 0
    private var isTestSpeed = false
    /**
     * Advances only when isLimitSpeed is set; the sixth tick fires at 500 + 5 × 500 = 3000 ms,
     * matching the 3 s limit.
     */
    private var timerIndex = 0
    private var isLimitSpeed = false

    // 单位 KB
    private fun getTotalRxBytes(): Long {
        // Dividing before subtracting truncates each reading, so rates are whole KB/s.
        return TrafficStats.getTotalRxBytes() / 1024
    }

    private fun startLoadNetSpeed() {
        val timerTask = object : TimerTask() {
            override fun run() {
                val nowTotalRxBytes = getTotalRxBytes()
                val nowTimeStamp = System.currentTimeMillis()
                // KB/s，保留检测期间的最大值
                val speedTemp = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp))
                curTempSpeed = curTempSpeed.coerceAtLeast(speedTemp)
                lastTimeStamp = nowTimeStamp
                lastTotalRxBytes = nowTotalRxBytes
                if (isLimitSpeed) {
                    timerIndex++
                }
                Log.i(TAG, "curTempSpeed: $curTempSpeed  timerIndex:$timerIndex")
                if (timerIndex >= TIMER_SCHEDULE_PERIOD_NUM) {
                    timerIndex = 0
                    testSpeedFinish()
                }
            }
        }
        // Resets the baseline just before scheduling, so the first tick measures only traffic
        // since the test began.
        lastTotalRxBytes = getTotalRxBytes()
        lastTimeStamp = System.currentTimeMillis()
        if (timer == null) {
            timer = Timer().apply {
                schedule(timerTask, TIMER_SCHEDULE_DELAY, TIMER_SCHEDULE_PERIOD)
            }
        }
    }

    /**
     * @param isLimitSpeed 是否检查3s限流
     * */
    @Synchronized
    private fun syncStart(isLimitSpeed: Boolean = false) {
        if (!ExperimentManager.needTestSpeed()) {
            return
        }
        this.isLimitSpeed = isLimitSpeed
        // A test is already running, so the listener gets true and no second timer starts; the
        // rejections below report false with no speed.
        if (isTestSpeed) {
            speedTestListener?.onSpeedTestResult(true)
            return
        }
        if (!UserAgreement.allowConnectNetwork()) {
            speedTestListener?.onSpeedTestResult(isTestSpeed)
            return
        }
        if (!networkTypeWifi()) {
            speedTestListener?.onSpeedTestResult(isTestSpeed)
            return
        }
        // Set while still holding the lock, so a concurrent start sees the test in progress.
        isTestSpeed = true
        startLoadNetSpeed()
    }

    private fun testSpeedFinish() {
        Log.i(TAG, "testSpeedFinish()")
        timer?.apply {
            cancel()
            purge()
        }
        timer = null
        // Publishes the peak first, then zeroes the accumulators so the next run starts fresh.
        speed = curTempSpeed
        Log.i(TAG, "speedNew: $speed")
        curTempSpeed = 0
        lastTotalRxBytes = 0
        lastTimeStamp = 0
        isTestSpeed = false
        speedTestListener?.onSpeedTestResult(false, speed)
        Log.i(TAG, "testSpeedFinish() end")
    }

    fun asyncStart(isLimitSpeed: Boolean = false) {
        // Keeps the network checks off the caller's thread.
        ThreadUtils.runInAsyncTask {
            syncStart(isLimitSpeed)
        }
    }

    fun networkTypeWifi(): Boolean {
        return ConnectivityManagerCompat.getNetworkType() == NetworkType.TYPE_WIFI
    }




    fun setOnSpeedTestListener(listener: OnSpeedTestListener) {
        this.speedTestListener = listener
    }

    companion object {
        private const val TIMER_SCHEDULE_PERIOD_NUM = 6 //限流时检测的周期数
        private const val TIMER_SCHEDULE_DELAY = 500L
        private const val TIMER_SCHEDULE_PERIOD = 500L
        private const val TAG = "SpeedTestManager"
        @JvmStatic
        val instance: SpeedTestManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SpeedTestManager()
        }
    }
}
