/*
 * Measures and reports how long the detail screen takes to first draw after an external deeplink
 * launch. initTrackData reads launch timestamps from the intent and arms a flag. The next
 * dispatchDraw marks the intent as rendered, disarms the flag, and hands trackData to a background
 * executor. That task builds a RenderingDuration, reports it, and resets. The static
 * trackCancelIfNeeded reports a cancel instead, using the back timestamp, when a grant succeeded
 * but no render was marked.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadExecutors
import com.xiaomi.appuniverse.util.ThreadUtils

class RenderingDurationFrameLayout  @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var needTrack = false
    /**
     * Readable from outside but written only here; it is 0 when no deeplink timestamp was
     * supplied.
     */
    var openDmDeeplinkTs = 0L
        private set
    private var joinActivityStartTime = 0L
    /**
     * Stays null until initTrackData runs; the == true checks treat null as a warm launch.
     */
    private var isColdLaunch: Boolean? = null
    private var intent: Intent? = null
    private var deeplink: String? = null
    /**
     * Assigned only in initTrackData, before needTrack is set, so trackData never reads it
     * uninitialised.
     */
    private lateinit var refInfo: RefInfo


    /**
     * Only the flag and deeplink timestamp are reset; the other fields keep their last values
     * until the next initTrackData.
     */
    private fun clearData() {
        needTrack = false
        openDmDeeplinkTs = 0L
    }

    private fun createRenderingDuration(): RenderingDuration {
        // For a cold launch this is application start to join-activity time, for example 1500 -
        // 1000 = 500; otherwise 0.
        val coldStartDuration = if (isColdLaunch == true) joinActivityStartTime - MarketApp.getApplicationStartTime() else 0L
        // The base is application start on a cold launch and the join-activity time otherwise, for
        // example 2300 - 2000 = 300 on a warm launch.
        val start2DeeplinkDuration = openDmDeeplinkTs - if (isColdLaunch == true) MarketApp.getApplicationStartTime() else joinActivityStartTime
        // The end time is taken when the background task runs, not at the draw call itself.
        val deeplink2RenderingDuration = SystemClock.elapsedRealtime() - openDmDeeplinkTs
        val start2RenderingDuration = SystemClock.elapsedRealtime() - if (isColdLaunch == true) MarketApp.getApplicationStartTime() else joinActivityStartTime
        val fetchBasicInfoDuration = ExtraParser.getLongFromIntent(intent, "fetch_basicinfo_duration", 0)
        val fetchDetailTabDuration = ExtraParser.getLongFromIntent(intent, "fetch_detailinfo_duration", 0)
        return RenderingDuration(
            coldStartDuration,
            start2DeeplinkDuration,
            deeplink2RenderingDuration,
            start2RenderingDuration,
            fetchBasicInfoDuration,
            fetchDetailTabDuration
        )
    }

    private fun trackData() {
        // A missing timestamp reads as 0, so that launch is not reported at all.
        if (openDmDeeplinkTs == 0L || joinActivityStartTime == 0L) {
            return
        }
        val renderingDuration = createRenderingDuration()
        DetailTrackUtils.trackDirectRenderingSuccess(renderingDuration, isColdLaunch, deeplink, refInfo)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        // The flag is cleared at once on the drawing thread, so later frames do not report again
        // before the async task runs.
        if (needTrack) {
            // trackCancelIfNeeded reads this extra to skip reporting a cancel once rendering has
            // happened.
            intent?.putExtra("dm_render_suc", true)
            needTrack = false
            ThreadUtils.runOnExecutor(object : Runnable {
                override fun run() {
                    trackData()
                    clearData()
                }
            }, ThreadExecutors.EXECUTOR_ASYNC_TASK)

        }
    }

    /**
     * Does nothing unless the intent is non-null and the launch is external, so tracking stays
     * unarmed otherwise.
     */
    fun initTrackData(refInfo: RefInfo, fromExternal: Boolean, intent: Intent?) {
        if (intent == null) {
            return
        }
        if (!fromExternal) {
            return
        }
        openDmDeeplinkTs = ExtraParser.getLongFromIntent(
            intent,
            "open_dm_deeplink_timestamp",
            0
        )
        isColdLaunch = ExtraParser.getBooleanFromIntent(intent, "open_dm_deeplink_launch_type", false)
        joinActivityStartTime = ExtraParser.getLongFromIntent(
            intent,
            "open_dm_deeplink_joinactivity_timestamp",
            0
        )
        deeplink = ExtraParser.getStringFromIntent(intent, "open_dm_deeplink")
        this.refInfo = refInfo
        needTrack = true
        this.intent = intent
    }

    companion object {
        const val TAG = "RenderingDuration"

        /**
         * Each guard logs its reason and returns; a cancel is reported only for an external intent
         * with a join time, a granted flag and no render flag.
         */
        fun trackCancelIfNeeded(fromExternal: Boolean, refInfo: RefInfo?, intent: Intent?) {
            if (intent == null) {
                Log.i(TAG, "intent error.")
                return
            }
            if (!fromExternal) {
                Log.i(TAG, "not from external")
                return
            }
            val joinActivityStartTime = ExtraParser.getLongFromIntent(
                intent,
                "open_dm_deeplink_joinactivity_timestamp",
                0
            )
            if (joinActivityStartTime == 0L) {
                Log.i(TAG, "join activity timestamp error.")
                return
            }
            val hasGrantSuc = ExtraParser.getBooleanFromIntent(
                intent,
                "dm_grant_suc",
                false
            )
            if (!hasGrantSuc) {
                Log.i(TAG, "hasn't granted suc.")
                return
            }
            val hasRenderSuc = ExtraParser.getBooleanFromIntent(
                intent,
                "dm_render_suc",
                false
            )
            if (hasRenderSuc) {
                Log.i(TAG, "has rendered suc.")
                return
            }
            val isColdLaunch = ExtraParser.getBooleanFromIntent(
                intent,
                "open_dm_deeplink_launch_type",
                false
            )
            val deeplink = ExtraParser.getStringFromIntent(intent, "open_dm_deeplink")
            val dmBackTimestamp = ExtraParser.getLongFromIntent(
                intent,
                "dm_back_timestamp",
                0
            )
            // For a warm launch, with back at 5000 and join at 4200, the reported duration is 800.
            val directRenderingDuration = dmBackTimestamp - if (isColdLaunch) MarketApp.getApplicationStartTime() else joinActivityStartTime
            DetailTrackUtils.trackDirectRenderingCancel(directRenderingDuration, isColdLaunch, deeplink, refInfo)
        }
    }
}
