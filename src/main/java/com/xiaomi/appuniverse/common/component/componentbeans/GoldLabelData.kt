/*
 * Gold label header data that decides whether its more-link and title picture display.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.JsonClass
import com.xiaomi.appuniverse.util.TextUtils

@JsonClass(generateAdapter = false)
data class GoldLabelData(
    var titlePic: String? = null,
    var showMore: Boolean? = false,
    var link: String? = null,
    var linkTitle: String? = null,
    var uiConfig: ComponentUiConfig? = null,
) {

    fun showMore(): Boolean {
        // 优先读取ui配置
        val uiConfigValue = uiConfig?.showHasMore
        if (uiConfigValue != null) return uiConfigValue
        // 未配置ui时，showMore为true或有链接即显示更多
        return showMore ?: false || !TextUtils.isEmpty(link)
    }

    fun showTitle(): Boolean {
        // No config means shown, yet an empty titlePic still hides the title.
        val uiConfigValue = uiConfig?.showTitle ?: true
        return uiConfigValue && !TextUtils.isEmpty(titlePic)
    }
}
