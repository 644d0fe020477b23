/*
 * Keeps timing marks and durations in milliseconds for loading the ad page, in one shared object,
 * using elapsedRealtime. Begin recorders stamp a start time, and duration recorders subtract it,
 * so a begin must run first or the result is the whole uptime. The parse and deserialize durations
 * subtract an earlier recorded span from the total since the shared start, so they depend on that
 * earlier recorder having run. Plain var fields have no synchronization; only taskDuration is a
 * concurrent map.
 */
package com.xiaomi.appuniverse.reverse_ad.data

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

object ReverseAdTrackInfo {
    var hasFileCache = false
    var requestBeginTime = 0L
    var requestDuration = 0L
    var requestParseDuration = 0L
    var loadedFileDuration = 0L
    var loadedCacheDuration = 0L
    var loadFileBeginTime = 0L
    var fileDeserializeDuration = 0L

    /**
     * activityCreatedDuration and processDuration have no recorder in this object.
     */
    var activityCreatedBeginTime = 0L
    var activityCreatedDuration = 0L

    var fragmentCreateBeginTime = 0L
    var fragmentCreatedDuration = 0L

    private var pageLoadDataBeginTime = 0L
    var pageLoadDataDuration = 0L

    var processDuration = 0L

    var taskDuration: ConcurrentHashMap<String, Long> = ConcurrentHashMap()


    fun recordRequestDuration() {
        requestDuration = SystemClock.elapsedRealtime() - requestBeginTime
    }

    fun recordRequestParseDuration() {
        // Example: begin at 1000, request recorded at 1300 gives 300; parse recorded at 1450 gives
        // 1450 - 1000 - 300 = 150.
        requestParseDuration = SystemClock.elapsedRealtime() - requestBeginTime - requestDuration
    }

    fun recordLoadFileBeginTime() {
        loadFileBeginTime = SystemClock.elapsedRealtime()
    }

    fun recordLoadedFileDuration(hasCache: Boolean) {
        hasFileCache = hasCache
        loadedFileDuration = SystemClock.elapsedRealtime() - loadFileBeginTime
    }

    fun recordLoadedCacheDuration() {
        // This shares loadFileBeginTime with the file timing, so both measure from the same start.
        loadedCacheDuration = SystemClock.elapsedRealtime() - loadFileBeginTime
    }

    fun recordFileDeserializeDuration() {
        // This uses the same subtraction pattern as request parsing, but measured from the
        // file-load start minus the file-load duration.
        fileDeserializeDuration = SystemClock.elapsedRealtime() - loadFileBeginTime - loadedFileDuration
    }

    fun recordActivityCreateBeginTime() {
        activityCreatedBeginTime = SystemClock.elapsedRealtime()
    }

    fun recordFragmentCreateBeginTime() {
        fragmentCreateBeginTime = SystemClock.elapsedRealtime()
    }

    fun recordFragmentCreateDuration() {
        fragmentCreatedDuration = SystemClock.elapsedRealtime() - fragmentCreateBeginTime
    }

    fun recordLoadDataBeginTime() {
        pageLoadDataBeginTime = SystemClock.elapsedRealtime();
    }

    fun recordLoadDataDuration() {
        pageLoadDataDuration = SystemClock.elapsedRealtime() - pageLoadDataBeginTime
    }

}
