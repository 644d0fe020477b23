/*
 * Coordinates one web, one shopping and one native reverse-ad cache held in a fixed list.
 * cacheData() first schedules the periodic refresh job. It then asks every cache to fetch, but
 * only when enough time has passed since the last recorded fetch and the new reverse-ad page is
 * enabled. preloadData() has each cache load its stored data. A cache that finishes fetching calls
 * setCacheCompleted(), which stores the timestamp that canFetchData() measures against.
 */
package com.xiaomi.appuniverse.reverse_ad.cache

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.reverse_ad.service.ReverseAdScheduleService
import com.xiaomi.appuniverse.util.PrefUtils
import kotlin.math.max

object ReverseAdCacheDataManager {
    private const val TAG = "ReverseAdCacheDataManager"

    /**
     * One instance of each cache for the life of the process; cacheData() and preloadData() visit
     * them in this order.
     */
    private val reverseAdCaches = listOf(
        WebReverseAdDataCache(),
        ShoppingReverseAdDataCache(),
        NativeReverseAdDataCache()
    )

    private const val KEY_LAST_FETCH_TIME = "key_last_fetch_time"
    private const val ADVERTISE_REQUEST_DATA_PATH = "/reverseAd_request_data/"
    /**
     * Bounds, in hours, for the configured refresh interval.
     */
    private const val MIN_REGULARLY_CHECK_INTERVAL = 2
    private const val MAX_REGULARLY_CHECK_INTERVAL = 24

    private fun canFetchData(): Boolean {
        // Allows a fetch one hour before the next scheduled run, but never sooner than one hour
        // after the last fetch: a 2-hour interval gives 1 hour and a 24-hour one gives 23 hours.
        // With no stored time the default of 0 lets any current time pass.
        val timeInterval = max(scheduleInterval - 1 * 60L * 60 * 1000, 1 * 60L * 60 * 1000)
        return System.currentTimeMillis() - PrefUtils.getLong(KEY_LAST_FETCH_TIME, 0) > timeInterval
    }

    private val scheduleInterval: Long
        get() {
            // Clamps the configured hours into 2..24, so 1 becomes 2 and 30 becomes 24, then
            // converts to milliseconds (2 hours is 7,200,000).
            val interval = when {
                ClientConfig.get().refreshReverseAdCacheInterval < MIN_REGULARLY_CHECK_INTERVAL ->
                    MIN_REGULARLY_CHECK_INTERVAL
                ClientConfig.get().refreshReverseAdCacheInterval <= MAX_REGULARLY_CHECK_INTERVAL ->
                    ClientConfig.get().refreshReverseAdCacheInterval
                else -> MAX_REGULARLY_CHECK_INTERVAL
            }
            return interval * 1 * 60L * 60 * 1000
        }

    fun cacheData() {
        // Scheduling comes before the fetch check, so the periodic job is re-armed even when this
        // call fetches nothing.
        ReverseAdScheduleService.schedule(scheduleInterval)
        if (!canFetchData() || !ClientConfig.get().useNewReverseAdPage) return
        for (c in reverseAdCaches) {
            c.cache()
        }
    }

    val cacheDirPath: String
        get() = AppGlobals.getFilesDir().absolutePath + ADVERTISE_REQUEST_DATA_PATH

    val h5ReverseAdDataCache: WebReverseAdDataCache get() {
        // The indices used here and below must match the order of reverseAdCaches.
        return reverseAdCaches[0] as WebReverseAdDataCache
    }

    val shoppingReverseAdDataCache: ShoppingReverseAdDataCache get() {
        return reverseAdCaches[1] as ShoppingReverseAdDataCache
    }

    val nativeReverseAdDataCache: NativeReverseAdDataCache get() {
        return reverseAdCaches[2] as NativeReverseAdDataCache
    }

    fun preloadData() {
        for (c in reverseAdCaches) {
            c.preload()
        }
    }

    /**
     * Called by a cache after a successful fetch; a failed fetch leaves the old time in place, so
     * the next cacheData() may try again.
     */
    fun setCacheCompleted() {
        PrefUtils.setLong(KEY_LAST_FETCH_TIME, System.currentTimeMillis())
    }

    fun setLaunchReverseAdId(reverseId: String) {
        nativeReverseAdDataCache.setLaunchReverseAdId(reverseId)
    }
}
