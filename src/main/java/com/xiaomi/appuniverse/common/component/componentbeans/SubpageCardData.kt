/*
 * Holds the parsed card for the miniAppDetailCard component: app info, style flags, carousel
 * media, and optional reviews and grant result. The cache, tag and reviews fields stay mutable so
 * they can be set after parsing. Initializing children registers the card as its own native data
 * callback and stamps its component type.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Json
import com.xiaomi.appuniverse.business_ui.detail.HorizontalReviewsData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DmGrantResult
import com.xiaomi.appuniverse.model.RefInfo

data class SubpageCardData(
    val host: String? = null,
    @field:Json(name = "appInfo") val appInfoV3: AppInfoV3? = null,
    val style: SubpageCardStyle? = null,
    val carousel: List<DetailVideoAndScreenshot>? = null,
    val success: Boolean? = null,
    val exp_id: String? = null,
    var fromCache: Boolean = false,
    var hasAppTags: Boolean? = null,
    var reviewsData: HorizontalReviewsData? = null,
    val dmGrantResult: DmGrantResult? = null
) : BaseAppDataBean() {
    data class SubpageCardStyle(
        var showInformationList: Boolean? = false,
        var showBriefIntroduction: Boolean? = false,
        var showComment: Boolean? = false,
        var carouselLayout: Int? = 1
    )

    fun initChildDataBean(shouldSetCallback: Boolean) {
        setNativeDataCallback(this)
        initComponentType(componentType)
    }

    /**
     * Only app info decides validity, so a card with null style, carousel or reviews still counts
     * as valid.
     */
    override fun checkValid(): Boolean {
        return appInfoV3 != null
    }

    override fun initRefInfo(
        ref: String,
        refPosition: Long
    ): RefInfo {
        // The new RefInfo carries this card's rId as well as the given ref and position.
        return RefInfo(ref, refPosition).addRId(rId)
    }

    override val componentType: String get() {
        return "miniAppDetailCard"
    }
}
