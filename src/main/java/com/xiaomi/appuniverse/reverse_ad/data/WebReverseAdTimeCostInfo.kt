/*
 * Records elapsed-realtime stamps at points in the web reverse-ad page's startup and later turns
 * them into durations in one pass. Each record method overwrites its field with
 * SystemClock.elapsedRealtime(), so a repeated call keeps only the latest stamp.
 * initRenderingDuration must run after the stamps are taken, and toString prints only the
 * resulting durations.
 */
package com.xiaomi.appuniverse.reverse_ad.data

import android.os.SystemClock

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.ui.JoinActivity

/**
 * 网页逆向广告的时间类
 */
class WebReverseAdTimeCostInfo {
    /**
     * Stamps are milliseconds on the elapsedRealtime clock, which counts from boot; 0 means the
     * event was never recorded.
     */
    var activityCreateTs: Long = 0
    var webviewInitBeginTs: Long = 0
    var webviewInitEndTs: Long = 0
    var webviewPageFinishedTs: Long = 0
    var pageFirstFrameVisibleTs: Long = 0
    var callReverseAdContentBeginTs: Long = 0
    var callReverseAdContentEndTs: Long = 0
    var callReverseAdExtBeginTs: Long = 0
    var callReverseAdExtEndTs: Long = 0
    var h5RenderEndTs: Long = 0
    var callNativeData = false

    /**
     * Filled only by initRenderingDuration, so every duration reads 0 before it runs.
     */
    var coldStartDuration: Long = 0
    var joinActivityDuration: Long = 0
    var pageRenderingDuration: Long = 0
    var pageFirstFrameVisibleDuration: Long = 0
    var webviewInitedDuration: Long = 0
    var webviewCallDataDuration: Long = 0
    var reverseAdContentDataDuration: Long = 0
    var reverseAdExtDataDuration: Long = 0

    var h5RenderDuration: Long = 0

    fun recordActivityCreateTs() {
        activityCreateTs = SystemClock.elapsedRealtime()
    }

    fun recordWebviewInitBeginTs() {
        webviewInitBeginTs = SystemClock.elapsedRealtime()
    }

    fun recordWebviewInitEndTs() {
        webviewInitEndTs = SystemClock.elapsedRealtime()
    }

    fun recordWebviewPageFinishedTs() {
        webviewPageFinishedTs = SystemClock.elapsedRealtime()
    }

    fun recordPageFirstFrameVisibleTs() {
        pageFirstFrameVisibleTs = SystemClock.elapsedRealtime()
    }

    fun isWebviewPageFinished(): Boolean {
        // Relies on 0 meaning unset, which holds because elapsedRealtime is above 0 in practice
        // once recordWebviewPageFinishedTs has run.
        return webviewPageFinishedTs != 0L
    }

    fun recordCallReverseAdContentBeginTs() {
        callReverseAdContentBeginTs = SystemClock.elapsedRealtime()
    }

    fun recordCallReverseAdContentEndTs() {
        callReverseAdContentEndTs = SystemClock.elapsedRealtime()
    }

    fun recordCallReverseAdExtBeginTs() {
        callReverseAdExtBeginTs = SystemClock.elapsedRealtime()
    }

    fun recordCallReverseAdExtEndTs() {
        callReverseAdExtEndTs = SystemClock.elapsedRealtime()
    }

    fun recordH5RenderEndTs() {
        h5RenderEndTs = SystemClock.elapsedRealtime()
    }

    /**
     * Each duration is a plain end-minus-begin subtraction with no check for unset stamps; for
     * example, webviewInitBeginTs 5000 with webviewInitEndTs still 0 gives -5000.
     */
    fun initRenderingDuration(isColdLaunch: Boolean) {
        coldStartDuration = if (isColdLaunch) {
            // For example, an application start of 10500 and activity creation at 12000 give 1500;
            // this only holds if getApplicationStartTime uses the same elapsedRealtime clock.
            activityCreateTs - MarketApp.getApplicationStartTime()
        } else {
            0
        }

        joinActivityDuration = activityCreateTs - JoinActivity.getJoinActivityStartTime()
        // Page finish, first frame and H5 render are all measured from activity creation, not from
        // WebView init.
        pageRenderingDuration = webviewPageFinishedTs - activityCreateTs
        pageFirstFrameVisibleDuration = pageFirstFrameVisibleTs - activityCreateTs
        webviewInitedDuration = webviewInitEndTs - webviewInitBeginTs
        // Gap from the end of WebView init to the start of the content-data call.
        webviewCallDataDuration = callReverseAdContentBeginTs - webviewInitEndTs
        reverseAdContentDataDuration = callReverseAdContentEndTs - callReverseAdContentBeginTs
        reverseAdExtDataDuration = callReverseAdExtEndTs - callReverseAdExtBeginTs
        h5RenderDuration = h5RenderEndTs - activityCreateTs
    }

    /**
     * Lists the durations only, not the raw stamps.
     */
    override fun toString(): String {
            val sb = StringBuilder()
            sb.append("duration[")
                    .append("coldStartDuration=$coldStartDuration,")
                    .append("joinActivityDuration=$joinActivityDuration,")
                    .append("pageRenderingDuration=$pageRenderingDuration,")
                    .append("pageFirstFrameVisibleDuration=$pageFirstFrameVisibleDuration,")
                    .append("webviewInitedDuration=$webviewInitedDuration,")
                    .append("webviewCallDataDuration=$webviewCallDataDuration,")
                    .append("reverseAdContentDataDuration=$reverseAdContentDataDuration,")
                    .append("reverseAdExtDataDuration=$reverseAdExtDataDuration,")
                    .append("h5RenderDuration=$h5RenderDuration]")
            return sb.toString()
        }
}
