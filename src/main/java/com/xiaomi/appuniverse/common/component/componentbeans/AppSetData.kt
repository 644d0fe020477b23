/*
 * Describes an app-collection card built from a list of ListAppSet children plus card-level
 * defaults. checkValid accepts the card only when it has at least three children.
 * initChildDataBean must run before the children render, because it does several things for each
 * child: it wires the parent callbacks in, fills a missing thumbnail and host from the card,
 * assigns the position, builds up to three icon URLs and composes the tag-plus-collect-count text.
 * commLabelData packages the header fields for the label view.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.text.SpannableStringBuilder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.utils.appendColorText
import com.xiaomi.appuniverse.common.utils.appendImageSpan
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.UriUtils

// 应用合集卡片
data class AppSetData(
    var listAppset: List<ListAppSet>? = null,
    // 最大展示元素数
    var maxElements: Int? = null,
    var tplType: String? = null,
    var thumbnail: String? = null,
    var positionType: Int? = null,
    var link: String? = null,
    var sourceName: String? = null,
    var uid: String? = null,
    var host: String? = null,    // 网络图片的host前缀
    var position: Int? = null,
    var isGame: Int? = null,
    var page: String? = null,
) : BaseNativeData("app_group") {

    /**
     * A null list is rejected by isNullOrEmpty before size is read; for example, two children fail
     * and three pass.
     */
    override fun checkValid(): Boolean {
        return listAppset.run {
            !isNullOrEmpty() && size >= 3
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }

    /**
     * This is a getter, so a new CommonLabelData is built on every read; the link flag is true
     * only when link is non-empty.
     */
    val commLabelData get() = CommonLabelData(
        title,
        !link.isNullOrEmpty(),
        link,
        linkTitle,
        sourceName,
        nativeItemUiConfig
    )

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        listAppset?.forEachIndexed { index, appSetData ->
            //传给onetrack用于刷新子卡片
            appSetData.setNativeDataCallbackForOneTrack(this@AppSetData)
            if (shouldSetCallback) {
                appSetData.setNativeDataCallback(this@AppSetData)
            }
            // 使用子卡片图片时会添加host
            if (appSetData.thumbnail.isNullOrEmpty()) {
                // Only a null or empty child thumbnail is replaced, so a child's own value wins;
                // host below follows the same rule.
                appSetData.thumbnail = thumbnail
            }
            if (appSetData.host.isNullOrEmpty()) {
                appSetData.host = this@AppSetData.host
            }
            appSetData.initItemPosition(index)
            // Only icon indexes 0 to 2 produce URLs and further paths are ignored; the URLs take
            // the card's thumbnail, not the child's, as their first argument.
            appSetData.appIconList?.forEachIndexed { posIndex, path ->
                when (posIndex) {
                    0 -> appSetData.firstImageUrl = UriUtils.getImageUrl(thumbnail, path, -1, -1, 80)
                    1 -> appSetData.secondImageUrl = UriUtils.getImageUrl(thumbnail, path, -1, -1, 80)
                    2 -> appSetData.thirdImageUrl = UriUtils.getImageUrl(thumbnail, path, -1, -1, 80)
                }
            }

            appSetData.appSetTagDesc = SpannableStringBuilder()
                .apply {
                    append(appSetData.getAppSetTag())
                    appendImageSpan(
                        R.drawable.app_set_collect_count_icon,
                        R.drawable.app_set_collect_count_icon_dark,
                        10.91f.dp2Px(),
                        9.45f.dp2Px(),
                        2.18f.dp2Px()
                    )
                    // When isCollectCountValid fails, the text shows "0" instead of the child's
                    // count.
                    val collectCount =
                        if (appSetData.isCollectCountValid()) appSetData.collectCount else "0"
                    appendColorText(
                        collectCount!!, DarkUtils.adaptDarkRes(
                            AppGlobals.getResources()
                                .getColor(R.color.black_40_transparent),
                            AppGlobals.getResources()
                                .getColor(R.color.white_40_transparent)
                        )
                    )
                }
        }
    }
}
