/*
 * One ball tab menu item; it is valid only with non-empty title, src and link, and its ref info
 * carries its own rId.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class BallTabMenuItemInfo(
    var title: String? = null,
    var src: String? = null,
    var link: String? = null,
    var rId: Long? = null
) : BaseNativeBean() {

    override fun checkValid(): Boolean {
        return !title.isNullOrEmpty() && !src.isNullOrEmpty() && !link.isNullOrEmpty()
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }
}
