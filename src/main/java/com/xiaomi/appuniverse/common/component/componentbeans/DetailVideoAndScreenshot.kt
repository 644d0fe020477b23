/*
 * Holds one detail-page media entry, either a screenshot or a video with cover, that can be
 * parceled and that builds tracking reference info for itself. The context-based initRefInfo first
 * runs the parent logic and then adds app id and package name from the page's reference info. The
 * string-based initRefInfo builds item-level tracking params from the asset and recommendation
 * fields. isVideo, derived from type, picks the item name reported there.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcelable

import com.squareup.moshi.Json
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.NonNullMap

import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

import java.util.HashMap

@Parcelize
data class DetailVideoAndScreenshot(
    var thumbnail: String? = null,
    val appVideoInfoWithCover: AppVideoInfoWithCover? = null,
    val screenshot: String? = null,
    val orientation: Int? = null,
    var type: Int? = null,
    val videoId: Long? = null,
    var displayName: String? = null,
    var adId: Long? = null,
    var assetId: String? = null,
    var assetType: String? = null,
    var assetTags: String? = null,
    var recId: String? = null,
    var detailNodeCardConfig: DetailNodeCardConfig? = null
) : BaseNativeBean("app_info"), Parcelable {
    @Transient
    var appId: String? = null

    @Transient
    var appItemType: String? = null

    @Transient
    var ordinal = 0

    /**
     * Alias of type that is kept out of the parcel, so it is null whenever type is null.
     */
    @IgnoredOnParcel
    val mediaType: Int?
        get() = type

    override fun initRefInfo(iNativeContext: INativeFragmentContext<BaseFragment>, refPosition: Long, pos: String?) {
        super.initRefInfo(iNativeContext, refPosition, pos)
        // Uses the transmitted packageName, and falls back to the extra param only when that one
        // is null or empty.
        val packageName =
            iNativeContext.pageRefInfo.getTransmitParam("packageName").takeIf { it.isNullOrEmpty().not() }
            ?: iNativeContext.pageRefInfo.getExtraParam("packageName")
        itemRefInfo.addAppId(iNativeContext.pageRefInfo.getExtraParam("appId")).addPackageName(packageName)
            .addLocalOneTrackParams("package_name", packageName)
    }

    override val componentType: String get() = "detailScreenShotAndVideo"

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).apply {
            val map = NonNullMap<String, Any>(HashMap())
            // Each optional id goes into the map only when it is non-null; style_id below is
            // written without such a check.
            adId?.run { map["adId"] = this }
            assetId?.run { map["asset_id"] = this }
            assetType?.run { map["asset_type"] = this }
            assetTags?.run { map["asset_tags"] = this }
            recId?.run { map["rec_id"] = this }
            map["style_id"] = orientation
            map["activated_pos"] = "normal_screen"
            videoId?.run { map["item_id"] = this }
            // A type of 1 or 3 reports screenVideo; any other value, including null, reports
            // screenShot.
            map["item_name"] = if (isVideo) "screenVideo" else "screenShot"
            addLocalOneTrackParams(map)
        }
    }

    /**
     * Only orientation 1 counts as horizontal and only 0 as vertical, so null or any other value
     * makes both checks return false.
     */
    fun isOrientationHorizontal(): Boolean {
        return orientation == 1
    }

    fun isOrientationVertical(): Boolean {
        return orientation == 0
    }

    val isVideo: Boolean
        get() = type == 1 || type == 3

    /**
     * Every instance passes validation, whatever its fields hold.
     */
    override fun checkValid() = true
}
