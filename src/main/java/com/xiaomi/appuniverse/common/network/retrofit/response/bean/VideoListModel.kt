/*
 * A data model for a featured video or poster card, holding nullable server fields plus local file
 * paths that are marked transient. Helpers read the nullable flags as false when unset, test
 * whether the card fits a given layout, and decide whether it carries usable app info. Its ref
 * info is built once and tagged with a show type and asset size.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.TextUtils
import kotlin.jvm.Transient

data class VideoListModel(
    var title: String? = null,
    var appType: Boolean? = true,
    var url: String? = null,
    var desc: String? = null,
    var autoPlay: Boolean? = false,
    var delay: Boolean? = false,
    var posterUrl: String? = null,
    var cardDesc: String? = null,
    var videoType: Int? = 0,
    var backgroundUrl: String? = null,
    var beginTime: String? = null,
    var endTime: String? = null,
    var showAudioButton: Boolean? = false,
    var isShowPosterOnly: Boolean? = false, //是不是仅仅显示海报，没有视频
    var hasSubscribed: Boolean? = false,
    var sha1: String? = null, //video sha1

) : BaseAppDataBean() {
    /**
     * This matches only when appType, the presence of a non-empty title, and videoType all equal
     * the arguments, so a null appType or videoType never matches.
     */
    fun isCheckValid(appType: Boolean, hasTitle: Boolean, videoType: Int): Boolean {
        return this.appType == appType
                && (!TextUtils.isEmpty(this.title)) == hasTitle
                && this.videoType == videoType
    }

    override val isComponentData: Boolean
        get() = true

    @Transient
    var localFilePath: String? = null

    @Transient
    var localPicPath: String? = null

    @Transient
    var localBackgroundPath: String? = null

    fun hasAppInfo(): Boolean {
        if (appInfo == null) {
            return false
        }
        // When videoType is 1, app info counts only if cardDesc is non-empty; any other value,
        // including null, returns true.
        return if (videoType == 1) {
            //视频只显示海报，有的没有卡片icon信息
            !TextUtils.isEmpty(cardDesc)
        } else {
            true
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // The cached refInfo is returned as it is, so the tracking params below are added only on
        // the first call.
        if (isRefInfoInitialized())
            return refInfo!!
        return super.initRefInfo(ref, refPosition).apply {
            addLocalOneTrackParams(
                "show_type",
                if (isShowPosterOnlyValue()) "nativeFeaturedPicture" else "nativeFeaturedVideo"
            )
            // A null videoType is reported as 0.
            addLocalOneTrackParams("asset_size", videoType?:0)
        }
    }

    fun isAutoPlay(): Boolean {
        return autoPlay ?: false
    }

    fun isShowPosterOnlyValue(): Boolean {
        return isShowPosterOnly ?: false
    }
}
