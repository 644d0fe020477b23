package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcelable
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.NonNullMap
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

/**
 * The "appInfo" of an AppDetail (the V2 detail page). Field names are the server's keys, so
 * convertToAppInfo can hand the bean to DataParser as JSON.
 */
@Parcelize
data class AppInfoV2(
    val appId: String? = null,
    val packageName: String? = null,
    var displayName: String? = null,
    val icon: String? = null,
    val iconStamp: String? = null,
    val versionCode: Int? = null,
    val versionName: String? = null,
    val rId: String? = null,
    val ads: Int? = null,
    val itemType: String? = null,
    val subscribeState: Int? = null,
    val grantCode: Int? = null,
    val isFollowTextType: Boolean? = null,
    val appDetailJumpInType: Int? = null,
    val compatibilityTagList: List<SecurityTag>? = null,
    val customDetailUrl: String? = null,
    val isAppInCompatiable: Boolean? = null,
    var miniCardType: String? = null,
    val ratingTotalCount: Int? = null,
    var favorite: Int? = null,
    val reportParams: Map<String, String>? = null,
    val launchSourceType: String? = null,
    val detailClassification: String? = null,
    val level1CategoryName: String? = null,
    val level1CategoryNameV2: String? = null,
    val level2CategoryName: String? = null,
    val level2CategoryNameV2: String? = null,
    val publisherName: String? = null,
    val downloadCount: Long? = null,
    val appTags: List<AppTagBean>? = null,
    val adId: String? = null,
    val dynamicIcon: String? = null,
    val subscribeEndTime: Long? = null,
    val subscribeEndTimeInfo: String? = null,
    val subscribeNum: Long? = null,
    val subscribeNumInfo: String? = null,
    val commentScore: Double? = null,
    val ratingScore: Double? = null,
    val apkSize: Long? = null,
    val appendSize: Int? = null,
    val categoryTop: String? = null,
    val categoryTopUrl: String? = null,
    val goldLabelConfig: GoldLabelConfig? = null,
    val securityTagList: List<SecurityTag>? = null,
    val securityTagUrl: String? = null,
    val tagId: String? = null
) : Parcelable {

    /** Source params of the detail for OneTrack events; filled by the page, not by the server. */
    @IgnoredOnParcel
    var baseSourceOneTrackParams: NonNullMap<String, Any?>? = null

    val isSubscribeState: Boolean
        get() = subscribeState == AppInfo.AppSubscribeState.SUBSCRIBED.state

    /** The dynamic icon, only while the client config turns dynamic icons on. */
    val dynamicIconByClientConfig: String?
        get() = if (ClientConfig.get().enableDynamicIcon) dynamicIcon else null

    /** An app that does not fit this device shows its compatibility alert in place of the security row and tags. */
    fun needHideSecurityAndTag(): Boolean = isAppInCompatiable == true

    fun setFavorite(favorite: Boolean) {
        this.favorite = if (favorite) AppInfo.FAVORITED else AppInfo.UNFAVORITED
    }
}
