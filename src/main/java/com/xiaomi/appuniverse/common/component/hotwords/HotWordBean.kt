/*
 * Holds one hot-search word as a native bean of type "query", plus layout values that a tag
 * arrangement fills in later and that @Transient keeps out of serialization. checkValid accepts
 * the item only with a non-empty word. initRefInfo turns the ad, CPT, ext and keyword fields into
 * analytics ref data. isLastLine compares the item's row with the row of the last tag.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.model.RefInfo

data class HotWordBean(
    var hotMark: Boolean? = false,
    var hotWord: String? = null,
    var ext: String? = null,
    var packageName: String? = null,
    var canBeFilted: Boolean? = null,
    var cpt: Boolean? = null,
    var isAd: Boolean? = null,
    var link: String? = null,
    var wordBanner: String? = null,
    //tag选择状态
    var isSelected: Boolean? = false
) : BaseNativeBean(
    "query"
) {

    @Transient
    var wordWidth: Int? = null

    @Transient
    var hotTagWidth: Int? = null

    @Transient
    //item_view总宽度
    var itemWidth: Int? = null

    @Transient
    var padding: Int? = null

    @Transient
    //当前排列在第几行的tag上, 0-base
    var lineNum: Int? = null

    @Transient
    //总宽度最后的tag所在行数
    var lastLineNum: Int? = null

    override fun checkValid(): Boolean {
        return !hotWord.isNullOrEmpty()
    }

    fun hasTagMark(): Boolean {
        return hotMark == true
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
            .addAd(if (isAd == true) 1 else 0)
            .addExtraParam("isCPT", cpt == true)
            .addAdEx(ext)
            .addKeyword(hotWord).addLocalOneTrackParams(HashMap<String, Any?>().apply {
                put("item_name", hotWord)
                // Ads report rec_type 100 and every other word 101, including when isAd is null.
                put("rec_type", if (isAd == true) 100 else 101)
            })
    }

    //是否最后一行(均以索引0开始)
    fun isLastLine(): Boolean {
        // If neither row has been assigned, both are null and this returns true.
        return lineNum == lastLineNum
    }

    fun isCanBeFilted(): Boolean {
        return canBeFilted == true
    }

    fun isWordBannerValid(): Boolean {
        return !wordBanner.isNullOrEmpty()
    }

    fun isLinkValid(): Boolean {
        return !link.isNullOrEmpty()
    }

}
