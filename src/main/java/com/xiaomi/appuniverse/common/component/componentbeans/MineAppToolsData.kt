/*
 * Groups tool beans into one card that is valid only when the list has entries. It exposes card
 * tracking values with fixed fallbacks, and initChildDataBean passes its host and itself, as the
 * tracking callback, to each child.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class MineAppToolsData(
    var uid: String? = null,
    var thumbnail: String? = null,
    var host: String? = null,
    var hasMore: Boolean? = null,
    var position: Int? = null,
    var rId: Long? = null,
    var title: String? = null,
    var appTools: List<MineAppToolsBean>? = null,
    var empty: Boolean? = null
) : Three2TwoData(), NativeDataCallbackForOneTrack {
    override fun checkValid(): Boolean {
        return !appTools.isNullOrEmpty()
    }

    override val recType: String get() {
        return ""

    }

    override val cardId: Long get() {
        // A missing rId reports as card id 0.
        return rId ?: 0
    }

    override val cardTitle: String get() {
        return title ?: ""
    }

    override val cardPosition: Int get() {
        return -1
    }

    override val tagId: String get() {
        return ""
    }

    val labelData: CommonLabelData get() {
        return CommonLabelData(title, false)
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        appTools?.let { list ->
            for (bean in list) {
                // A child's own non-empty host is kept, and only a null or empty one takes this
                // card's host. A null appTools skips the loop entirely.
                if (bean.host.isNullOrEmpty()) {
                    bean.host = host
                }
                bean.setNativeDataCallbackForOneTrack(this)
            }
        }
    }
}
