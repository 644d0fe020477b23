/*
 * Groups welfare items with a shared host and paging flags; initChildDataBean pushes host down to
 * the children and numbers them.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class WelfareDate(
    val uid: String? = null,
    val thumbnail: String? = null,
    val welfareActivityList: List<WelfareBean>? = null,

    val host: String? = null,
    val hasMore: Boolean? = null,
    val position: Int? = null,
    val rId: Int? = null,
    val empty: Boolean? = null
) : Three2TwoData() {

    override fun checkValid(): Boolean {
        // A null or empty list makes the group invalid whatever the other fields hold.
        return !welfareActivityList.isNullOrEmpty()
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        // Children without their own host inherit this one
        welfareActivityList?.forEachIndexed { index, bean ->
            if (bean.host.isNullOrEmpty()) {
                bean.host = host
            }
            // Zero-based list index, so the third bean gets position 2.
            bean.initItemPosition(index)
        }
    }
}
