/*
 * Holds one banner of the mine middle section, read by Gson, which maps the JSON key "tagId" onto
 * adTagId. Its reportParams and traceParams feed the RefInfo built for it. It is valid only with a
 * non-empty link. host stays out of serialization and is filled in later by the owning
 * MineMiddleBannerData.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.google.gson.annotations.SerializedName
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.TextUtils

/**
 * banner data bean
 *
 */
data class MineMiddleBannerBean(
    /** 是否是应用 */
    var appType: Boolean? = null,
    var reportParams: Map<String, String?>? = null,
    /** trace参数 */
    var traceParams: Map<String, String>? = null,
    /** 图标 */
    var bannerIcon: String? = null,
    /** bannerId */
    var id: String? = null,
    /** 数据位置 */
    var position: Int? = null,
    /** 唯一id */
    var rId: Long? = null,
    /** 跳转类型 "app" */
    var actionType: String? = null,
    /** banner 跳转链接 */
    var link: String? = null,
    /** banner的标题 */
    var linkTitle: String? = null,
    /** 广告id */
    @SerializedName("tagId")
    var adTagId: String? = null,
    /** 广告id */
    var adId: String? = null,
    /** viewMonitorUrl */
    var viewMonitorUrl: List<String>? = null,
    /** clickMonitorUrl */
    var clickMonitorUrl: List<String>? = null,
    /** ext */
    var ext: String? = null
) : BaseNativeBean("banner") {
    /**
     * Transient, so Gson neither reads nor writes it; MineMiddleBannerData sets it when it is null
     * or empty.
     */
    @Transient
    var host: String? = null

    /**
     * Both maps are handed to RefInfo as they are, so a null map is left for RefInfo to handle.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addReportParams(reportParams).addLocalOneTrackParams(traceParams)
    }

    /**
     * A banner with a null or empty link is rejected, whatever its other fields hold.
     */
    override fun checkValid(): Boolean {
        return !TextUtils.isEmpty(link)
    }
}
