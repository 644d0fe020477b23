/*
 * Holds parsed rich-text topic fields. It has no child beans to set up, treats any content as
 * valid, and builds its RefInfo from the ref, the position and rId.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class TopicRichTextData(
    var richTextInfo: RichTextInfoData? = null,
    var originJSON: String? = null,
    var showFloatAppInfo: Boolean? = null,
    var newStyle: String? = null
) : BaseNativeData() {
    override fun initChildDataBean(shouldSetCallback: Boolean) {
    }

    override fun checkValid(): Boolean {
        return true
    }
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val refInfo = RefInfo(ref, refPosition)
            .addRId(rId)
        return refInfo
    }
}
