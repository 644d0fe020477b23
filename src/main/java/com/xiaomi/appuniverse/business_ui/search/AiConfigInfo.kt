/*
 * Holds shared AI feature state: three enable flags, the apply status and three change markers.
 * Each update compares incoming values with the stored ones, and sets all three markers true if
 * any value differs and false otherwise. The markers therefore describe only the most recent
 * update call. aigcEnabled chooses the flag by channel, and getAigcStatus adds the login and
 * status checks.
 */
package com.xiaomi.appuniverse.business_ui.search

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager

object AiConfigInfo {

    var internalConfig = false
    var externalConfig = false
    var inviteBarConfig = false
    var applyStatus: AiConfigType = AiConfigType.STOP_APPLY
    var aiConfigChanged = false
    var aiIconNeedReExpose = false
    var aiBarNeedReExpose = false

    // The internal testing channel follows the internal flag, every other channel the external one
    fun aigcEnabled(): Boolean {
        return if (OneTrackManager.getInstance().channel == "Mi_Internal_Testing") {
            internalConfig
        } else {
            externalConfig
        }
    }

    /**
     * For example, logged in and enabled but with status APPLYING, this returns false.
     */
    fun getAigcStatus(isLogin: Boolean): Boolean {
        return aigcEnabled() && isLogin && applyStatus == AiConfigType.APPLY_SUCCESS
    }

    fun updateAiConfigInfo(internal: Boolean, external: Boolean, inviteBar: Boolean, status: Int) {
        if (internal != internalConfig || external != externalConfig || inviteBar != inviteBarConfig
            || status != applyStatus.status
        ) {
            this.internalConfig = internal
            this.externalConfig = external
            this.inviteBarConfig = inviteBar
            // An unknown code such as 5 leaves applyStatus unchanged, yet the markers still turn
            // true because 5 differs from the stored code.
            this.applyStatus = AiConfigType.values().find { it.status == status } ?: applyStatus
            aiConfigChanged = true
            aiIconNeedReExpose = true
            aiBarNeedReExpose = true
        } else {
            aiConfigChanged = false
            aiIconNeedReExpose = false
            aiBarNeedReExpose = false
        }
    }

    fun updateApplyStatus(status: Int) {
        // Same comparison as above, limited to the status, with the same fallback for unknown
        // codes.
        if (status != applyStatus.status) {
            this.applyStatus = AiConfigType.values().find { it.status == status } ?: applyStatus
            aiConfigChanged = true
            aiIconNeedReExpose = true
            aiBarNeedReExpose = true
        } else {
            aiConfigChanged = false
            aiIconNeedReExpose = false
            aiBarNeedReExpose = false
        }
    }

}
