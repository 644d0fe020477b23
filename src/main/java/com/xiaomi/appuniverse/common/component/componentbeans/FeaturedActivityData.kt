package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

/**
 * 精选活动卡片：标题、副标题、活动时间文案和横幅图；点击按 link 跳转。
 */
data class FeaturedActivityData(
    var host: String? = null,
    var activityPic: String? = null,
    var mainTitle: String? = null,
    var secondTitle: String? = null,
    var activityStr: String? = null,
    var link: String? = null
) : BaseNativeData() {

    /**
     * Built from host and activityPic when the component is parsed.
     */
    @Transient
    var nativeBannerUrl: String? = null

    override fun initChildDataBean(shouldSetCallback: Boolean) {
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }

    /**
     * A card without a banner picture has nothing to show.
     */
    override fun checkValid(): Boolean {
        return !activityPic.isNullOrEmpty()
    }
}
