package com.xiaomi.appuniverse.common.component.base

/**
 * 用于 TabFragment 的子页面
 */
interface INativeFragmentInTab {
    // 当前页面作为其他业务子View时，记录父级tab的ref
    var parentTabRef: String?

    /**
     * 当前页面是否被选中
     */
    fun isTabSelected(): Boolean

    /**
     * 当某一页被选中或恢复可见时调用此方法，业务需要在这里添加分析事件
     * @param selected 当前页面是否被选中（可见）
     * @param prePosition 上一次被选中的页面
     * @param selectedPosition 当前被选中的页面位置
     */
    fun onSelect(selected: Boolean, prePosition: Int, selectedPosition: Int)

    /**
     * 当前页面的tab点击事件
     */
    fun onClickSelectTab()

    /**
     * 双击事件回调
     */
    fun onDoubleClick()

}
