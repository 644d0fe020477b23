/*
 * Reports a network snapshot (signal type, signal level and receive rate) as a map, refreshing it
 * in the background at most once per five seconds. Callers always get the cached values at once. A
 * due refresh reads the signal level and then starts a rate sample. Both land in volatile fields
 * that a later call returns.
 */
package com.xiaomi.appuniverse.common.utils

import android.net.TrafficStats
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

object NetStrengthManager {
    @JvmStatic
    private val TAG = NetStrengthManager::class.java.simpleName

    private const val SIGNAL_TYPE = "signalType"
    private const val SIGNAL_LEVEL = "signalLevel"
    private const val RX_BYTES_PRE_SECOND = "rxBytesPreSecond"
    /**
     * Minimum gap in milliseconds between background refreshes.
     */
    private const val PERIOD_TIME = 5000L

    @Volatile
    var signalLevel: Pair<String, Int>? = null
    @Volatile
    var rxBytesPerSecond: Long? = -1L
    /**
     * Set before the async task is queued, so calls in the next five seconds don't queue more
     * tasks; the initial -1 makes the first call refresh.
     */
    var beforeUpdateTime: Long = -1L

    private val totalRxBytes: Long
        /**
         * Kilobytes, so the computed rate is KB per second.
         */
        private get() = TrafficStats.getTotalRxBytes() / 1024

    fun getNetStrength(): Map<String, Any?> {
        if (System.currentTimeMillis() - beforeUpdateTime > PERIOD_TIME) {
            beforeUpdateTime = System.currentTimeMillis()
            ThreadUtils.runInAsyncTask {
                signalLevel = SignalLevelUtil.getSignalLevel()
                Log.i(TAG, "the net type is ${signalLevel?.first}, signal level is ${signalLevel?.second}")
                startRxBytesPerSecondTimer()
                Log.i(TAG, "the rxBytesPerSecond is $rxBytesPerSecond")
            }
        }
        val result = mutableMapOf<String, Any?>()
        // Signal keys stay absent until the first background task has finished; the rate key is
        // always present, starting at -1.
        signalLevel?.let { result[SIGNAL_TYPE] = it.first; result[SIGNAL_LEVEL] = it.second }
        result[RX_BYTES_PRE_SECOND] = rxBytesPerSecond
        return result
    }

    // Samples received bytes now and again one second later to compute the rate
    private fun startRxBytesPerSecondTimer() {
        val beforeTotalRxBytes = totalRxBytes
        val beforeTime = System.currentTimeMillis()
        ThreadUtils.runInAsyncTaskDelayed(Runnable {
            val afterTotalRxBytes = totalRxBytes
            val afterTime = System.currentTimeMillis()
            // Example: 2000 KB before, 2512 KB after, 1000 ms elapsed gives (512 * 1000) / 1000 =
            // 512.
            rxBytesPerSecond = ((afterTotalRxBytes - beforeTotalRxBytes) * 1000L) / (afterTime - beforeTime)
        }, 1000)
    }
}
