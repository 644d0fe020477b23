/*
 * Contract for floating card layouts: they expose the ref info, caller and package names and top
 * and bottom positions, and record when the card was shown. The default trackOneTrackView sends a
 * OneTrack "view" event that carries the ref info's source parameters and the display duration.
 * The default getShowTime returns 0, and with a show time of 0 no event is sent.
 */
package com.xiaomi.appuniverse.ui.floatminicard

import android.os.SystemClock
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo

interface IFloatCardLayout {
    fun unsubscribeForFloat()
    fun recordShowTime()
    fun getShowTime(): Long = 0
    fun getRefInfo(): RefInfo?

    fun trackOneTrackView(refInfo: RefInfo, showTime: Long) {
        // Duration is elapsed realtime minus the show time, capped at 600000 ms; with showTime
        // 1000 at now 701000, 700000 becomes 600000.
        var displayTime = SystemClock.elapsedRealtime() - showTime
        if (displayTime > 1000 * 60 * 10) {
            displayTime = 600 * 1000 //最大时间限制10min
        }
        // A show time of 0 means no show was recorded, so nothing is tracked.
        if (showTime != 0L) {
            val params: MutableMap<String?, Any> = HashMap()
            refInfo.sourceOneTrackParamsAsMap?.let { params.putAll(it) }
            params["duration"] = displayTime
            OneTrackAnalyticUtils.trackEvent("view", params, refInfo)
        }
    }
    fun getCallerPackage(): String?
    fun getPkgName():String?

    fun getPositionOnTop():Int
    fun getPositionOnBottom():Int

}
