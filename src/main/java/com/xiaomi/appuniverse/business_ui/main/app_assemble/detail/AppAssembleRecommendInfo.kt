/*
 * Holds the latest jump data, which the recommend page reads when it seeds its list.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

object AppAssembleRecommendInfo {
    var jumpRecommendData: AssembleJumpRecommendData? = null
        private set

    @Synchronized
    fun setAppAssembleRecommendData(jumpData: AssembleJumpRecommendData) {
        jumpRecommendData = jumpData
    }
}
