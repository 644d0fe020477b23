/*
 * Grid app item for the suggestion page that keeps all of BaseHorizontalItemView's behavior and
 * only overrides the icon's pixel size and corner radius.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.utils.dp2Px

/**
 * 建议搜索词绘页中网格应用推荐Item
 */
class RecSuggestGridAppsItemView(context: Context, attrs: AttributeSet?) : BaseHorizontalItemView(context, attrs) {
    override fun getAppIconSize(): Int {
        // Icon size comes straight from a pixel dimension resource, with no 2.75 scaling.
        return (resources.getDimensionPixelSize(R.dimen.dp_54_54))
    }

    /**
     * 获取应用图标圆角半径
     * @return dp2Px(72f / 5.5f)
     */
    override fun getAppIconRadius(): Int = dp2Px(72f / 5.5f)
}
