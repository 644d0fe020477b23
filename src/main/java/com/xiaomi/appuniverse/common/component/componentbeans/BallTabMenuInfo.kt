/*
 * Ball tab menu data: validMenuList lazily filters menu down to at most five valid items and
 * caches them, checkValid passes when that list is non-empty, and initChildDataBean hands each
 * menu item this object as its callback.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

data class BallTabMenuInfo(
    var menu: List<BallTabMenuItemInfo>? = null,
    var host: String? = null
) : BaseNativeData() {

    @Transient
    private var validMenuListField: ArrayList<BallTabMenuItemInfo>? = null

    val validMenuList: ArrayList<BallTabMenuItemInfo>?
        get() {
            validMenuListField?.let {
                return it
            }

            val localMenuTabList = menu
            if (localMenuTabList.isNullOrEmpty()) return null

            val filterList = ArrayList<BallTabMenuItemInfo>()
            // Cached before filling, so later changes to menu are not seen; a null or empty menu
            // returns null without caching, so it is rechecked on each call.
            validMenuListField = filterList

            // 最多只保留5个有效标签
            for (i in localMenuTabList) {
                if (i.checkValid()) {
                    filterList.add(i)
                    if (filterList.size >= 5) {
                        break
                    }
                }
            }

            return validMenuListField
        }

    override fun checkValid(): Boolean {
        val localMenuTabList = validMenuList
        return !localMenuTabList.isNullOrEmpty()
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        menu?.forEach {
            if (shouldSetCallback) it.setNativeDataCallback(this)
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }
}
