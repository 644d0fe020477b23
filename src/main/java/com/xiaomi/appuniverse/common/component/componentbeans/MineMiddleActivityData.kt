/*
 * Card-level data for a list of MineMiddleActivityBean menu entries, valid only when the menu is
 * not null and not empty. initChildDataBean copies the card host into children and registers this
 * card as each child's tracking callback. The card properties come from title and rId, with fixed
 * fallbacks.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class MineMiddleActivityData(
    var uid: String? = null,
    var thumbnail: String? = null,
    var host: String? = null,
    var hasMore: Boolean? = null,
    var position: Int? = null,
    var rId: Long? = null,
    var title: String? = null,
    var menu: MutableList<MineMiddleActivityBean>? = null,
    var empty: Boolean? = null
): Three2TwoData() , NativeDataCallbackForOneTrack{
    override fun checkValid(): Boolean = !menu.isNullOrEmpty()
        override fun initChildDataBean(shouldSetCallback: Boolean) {
        // A child keeps its own non-empty host; only a null or empty one takes the card host,
        // which may itself be null.
        menu?.forEach {
            if (it.host.isNullOrEmpty()) {
                it.host = host
            }
            it.setNativeDataCallbackForOneTrack(this)

        }
    }

    val labelData: CommonLabelData get() = CommonLabelData(title, false)
    override val tagId: String get() {
        return ""
    }

    override val cardId: Long get() {
        // A null rId gives card id 0.
        return rId?:0
    }

    override val cardTitle: String get() {
        return title?:""
    }

    override val recType: String get() {
        return  ""
    }

    override val cardPosition: Int get() {
        return -1
    }
}
