/*
 * Holds rank categories, each a ListAppsData, for a component of type rank_category. checkValid
 * accepts only a non-empty category list in which every category has apps. initChildDataBean
 * pushes the component type and UI configs down to each category and then numbers its apps.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import androidx.annotation.Keep
import com.xiaomi.appuniverse.model.RefInfo

@Keep
data class RankCategoryListData(var rankCategory: List<ListAppsData>? = null) : BaseNativeData("rank_category") {
    override fun checkValid(): Boolean {
        if (rankCategory.isNullOrEmpty()) {
            return false
        }
        val invalidRankCategory = ArrayList<ListAppsData>()
        rankCategory?.forEach {
            if (it.listApp.isNullOrEmpty()) {
                invalidRankCategory.add(it)
            }
        }
        if (invalidRankCategory.size > 0) {
            return false
        }
        return true
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        rankCategory?.forEach {
            it.initComponentType(componentType)
            it.nativeItemUiConfig = nativeItemUiConfig
            it.uiConfig = uiConfig
            it.initChildDataBean(true)
            // Each app is cast to AppInfoNative, so any other item type throws ClassCastException;
            // positions restart at 0 in each category.
            it.listApp?.forEachIndexed { index, bean ->
                (bean as AppInfoNative).nativeItemUiConfig = it.nativeItemUiConfig
                bean.initItemPosition(index)
            }
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }
}
