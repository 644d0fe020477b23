/*
 * Mutable data holder for click data, selected image index, timing and video dimensions.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

data class AssembleJumpRecommendData(
    var clickAppAssembleData: String?,
    var selectImageIndex: Int = 0,
    var clickSid: String?,
    var jumpTime: Long,
    var assembleVideoWidth: Int,
    var assembleVideoHeight: Int,
)
