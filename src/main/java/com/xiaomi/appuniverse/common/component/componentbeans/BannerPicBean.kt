/*
 * Holds one banner asset of an app card, an image with an optional video, and builds its tracking
 * info. Most card properties are read from parentData cast to AppInfoNative, so parentData must be
 * that type before those getters or initRefInfo run. initRefInfo combines asset fields, parent
 * fields and the UI config into one parameter map attached to the RefInfo.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils

import java.util.HashMap

class BannerPicBean(
    var bannerPic: String? = null,

    var videoUrl: String? = null,
    var showVideo: Boolean? = null,

    var assetId: String? = null,
    var assetTags: String? = null,
    var orientation: Int? = null,
    var adDebugInfo: String? = null,
    var assetType: String? = null,

    var assetTitle: String? = null,
    var assetSubTitle: String? = null,
) : BaseNativeBean() {
    @Transient
    var appId: Long? = null

    @Transient
    var appVideoInfoWithCover: AppVideoInfoWithCover? = null
    @Transient
    var host: String? = null
    @Transient
    var thumbnail: String? = null

    /**
     * Any non-empty videoUrl gives "screenVideo"; this name is used only when assetId is null.
     */
    private val itemName: String get() = if (TextUtils.isEmpty(videoUrl)) "screenShot" else  "screenVideo"
    private val isAdApp get() = (parentData as AppInfoNative).ads?.toInt() == 1
    /**
     * A banner without a picture URL, null or empty, is invalid.
     */
    override fun checkValid() = bannerPic.isNullOrEmpty().not()
    override val realItemType get() = assetType ?: "app_info"
    override val cardPosition get() = (parentData as AppInfoNative).cardPosition
    override val cardTitle get() = (parentData as AppInfoNative).displayName.orEmpty()

    val appDisplayName get() = (parentData as AppInfoNative).displayName.orEmpty()
    /**
     * A parent with a null appId gives card id 0.
     */
    override val cardId: Long get() = (parentData as AppInfoNative).appId ?: 0L

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val refInfo = RefInfo(ref, refPosition)
        val customParams = NonNullMap<String, Any?>(HashMap())
        customParams["tags"] = assetTags
        // The tag id is added only when the parent's ads value converts to 1.
        if (isAdApp) {
            customParams["tag_id"] = parentData?.tagId
        }
        nativeItemUiConfig?.let {
            customParams["style_id"] = "${it.rId}_${it.bgColorStyle}"
        }
        // For example, a null assetId and an empty videoUrl give item_name "screenShot".
        customParams["item_name"] = assetId ?: itemName
        // When appId is null, item_id is left out of the map.
        if (appId != null) {
            customParams["item_id"] = appId
        }
        refInfo.addLocalOneTrackParams(customParams)
        return refInfo
    }
}
