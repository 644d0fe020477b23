/*
 * Model for a hot-words component, decoded from JSON, that also carries the layout results written
 * by HotWordsBinder.arrangeData. preProcessCompleted marks layout as done. lastLineNum is copied
 * into every word. initChildDataBean links each word back to this data for callbacks, positions
 * and banner URLs.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import android.content.Context

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeData
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.UriUtils

data class HotWordsData(
    var functionPage: String? = null,
    var thumbnail: String? = null,
    var hasMore: Boolean? = false,
    var insertPosition: Long? = null,
    var uid: String? = null,
    var filterTag: String? = null,
    var host: String? = null,
    var hotWordsList: List<HotWordBean>? = null,
    var operationType: String? = null,
    var position: Long? = null,
    var empty: Boolean? = false
) : BaseNativeData("query") {

    //首次预加载完成算法处理
    @Volatile
    var preProcessCompleted = false

    @Transient
    var labelData: CommonLabelData? = null

    /**
     * Builds the label from title and uiConfig on first access, then reuses it from labelData; as
     * a transient field, labelData is left out of JSON.
     */
    val commonLabelData: CommonLabelData get() {
        var labelData = this.labelData
        if (labelData == null) {
            labelData = CommonLabelData(title, false, null, null, null, uiConfig, null, null,null)
            this.labelData = labelData
        }
        return labelData
    }

    /**
     * Setting it copies the value into each word of the current list, so it must come after
     * hotWordsList is final; words added later keep their old value.
     */
    @Transient
    var lastLineNum: Int? = null
        set(value) {
            field = value
            hotWordsList?.forEach { hotWord ->
                hotWord.lastLineNum = value
            }
        }

    fun arrangeData(context : Context) : HotWordsData {
        // The flag is set only after layout returns, marking this data as arranged for bindItem.
        return HotWordsBinder.arrangeData(context,this).apply {
            preProcessCompleted = true
        }

    }

    override fun checkValid(): Boolean {
        return hotWordsList != null && !hotWordsList?.isEmpty()!!;
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        hotWordsList?.forEachIndexed{index, data ->
            data.setNativeDataCallbackForOneTrack(this)
            data.setNativeDataCallback(this)
            data.initItemPosition(index)
            if (data.isWordBannerValid()) {
                // The banner URL is built from thumbnail when set, otherwise from host.
                val host: String? = thumbnail ?: this.host
                data.wordBanner = UriUtils.getImageUrl(host, data.wordBanner, -1, -1, 100)
            }
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }
}
