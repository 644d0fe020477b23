/*
 * Copies an app-activation record into an Intent's extras and passes it to the OneTrack instance's
 * active broadcast. The returned trace id is stored back on the record, so the record is mutated.
 * When OneTrackManager has no OneTrack instance, traceId becomes null.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.content.Intent

import com.xiaomi.appuniverse.model.AppActiveStatRecord

class OneTrackActiveUtil {
    companion object {
        const val MIUI_ACTIVE = 1//MIUI活跃
        const val ANDROID_ACTIVE = 2//安卓活跃
        private const val INTENT_KEY_PACKAGE = "package"
        private const val INTENT_KEY_INSTALLER_PACKAGE = "installer"

        fun assembleTraceId(activeData: AppActiveStatRecord) {
            val intent = Intent()
            intent.putExtra(INTENT_KEY_PACKAGE, activeData.packageName)
            intent.putExtra(INTENT_KEY_INSTALLER_PACKAGE, activeData.installer)
            intent.putExtra("userId", activeData.userId)
            val miuiActiveId: String? = activeData.miuiActiveId
            // Optional fields are added only when they are present. A null active id or a
            // non-positive time such as 0 leaves that extra out.
            if (miuiActiveId != null) {
                intent.putExtra("miuiActiveId", miuiActiveId)
            }
            val miuiActiveTime: Long = activeData.miuiActiveTime
            if (miuiActiveTime > 0) {
                intent.putExtra("miuiActiveTime", miuiActiveTime)
            }
            intent.putExtra("activeTime", activeData.activeTime)
            activeData.traceId = OneTrackManager.getInstance().oneTrack?.appActiveBroadcast(intent)
        }
    }

}
