/*
 * Measures cold launches from the launcher. recordTtid and recordTtfd each capture the time since
 * application start once. trackTtfd sends both values in a single app_launch request event after
 * both are recorded, and -1 marks a value not yet recorded.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.app.Activity
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.data.SubScriptManager
import com.xiaomi.appuniverse.model.RefInfo

object AppLaunchTrackUtil {
    private var ttid: Long = -1
    private var ttfd: Long = -1

    @Volatile
    private var isTrackedTtfd = false
    /**
     * Only a cold-started MarketTabActivity opened from the launcher counts, so warm starts and
     * other entry pages leave the timings at -1.
     */
    private fun isFromLauncherCold(activity: Activity): Boolean {
        return SubScriptManager.isFromLauncher(activity) && activity is MarketTabActivity && activity.isColdStart
    }

    fun recordTtfd(activity: Activity) {
        if (ttfd == -1L && isFromLauncherCold(activity)) {
            ttfd = MarketApp.sinceApplicationStart()
        }
    }

    fun recordTtid(activity: Activity) {
        if (ttid == -1L && isFromLauncherCold(activity)) {
            ttid = MarketApp.sinceApplicationStart()
        }
    }

    fun trackTtfd(refInfo: RefInfo) {
        // The flag is set before the params are built, so even a null params result blocks any
        // later report.
        if (!isTrackedTtfd && ttid != -1L && ttfd != -1L) {
            isTrackedTtfd = true
            val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(
                refInfo
            )
            if (oneTrackParams != null) {
                oneTrackParams["ttid"] = ttid
                oneTrackParams["ttfd"] = ttfd
                oneTrackParams["request_type"] = "app_launch"
                OneTrackRequestUtil.trackRequestEventAsync(oneTrackParams)
            }
        }
    }
}
