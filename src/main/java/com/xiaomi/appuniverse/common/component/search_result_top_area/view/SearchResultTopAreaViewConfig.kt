/*
 * Works out the pixel sizes for a row of equal-width items: a fixed left margin, the gap between
 * items, and each item's width and height. All of these are set once in the constructor from the
 * item count.
 */
package com.xiaomi.appuniverse.common.component.search_result_top_area.view

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.DeviceUtils

class SearchResultTopAreaViewConfig(dataSize: Int = 0) {

    /**
     * 强运营位距屏幕左侧间距
     */
    val marginLeft = 21.818182f.dp2Px()

    /**
     * 强运营位条目间距
     */
    var itemSpace = 0

    /**
     * 视图宽度
     */
    var viewWidth = 0

    /**
     * 视图高度
     */
    var viewHeight = 0

    /**
     * This block must come after marginLeft is set, because getViewWidth reads it. Only counts of
     * 2 or more fill the fields, so a count of 0 or 1 leaves itemSpace, viewWidth and viewHeight
     * at 0.
     */
    init {
        if (dataSize == 2) {
            // 当前强运营位条目数为2
            itemSpace = 10.909091f.dp2Px()
            viewWidth = getViewWidth(itemSpace, dataSize)
            val viewHWRatio = 48f / 124f
            viewHeight = (viewWidth * viewHWRatio).toInt()
        } else if (dataSize > 2) {
            // 当前强运营位条目数大于2
            itemSpace = 7.6363635f.dp2Px()
            viewWidth = getViewWidth(itemSpace, dataSize)
            val viewHWRatio = 0.6535948f
            viewHeight = (viewWidth * viewHWRatio).toInt()
        }
    }

    /**
     * 获取视图左侧间距
     */
    fun getLeftMargin(itemIndex: Int = 0): Int = if (itemIndex > 0) itemSpace else marginLeft

    /**
     * 根据条目间距计算视图宽度
     */
    private fun getViewWidth(itemSpace: Int, size: Int): Int {
        // The usable width, minus both outer margins and the size - 1 gaps, is shared evenly. For
        // example, 3 items divide W - 2·marginLeft - 2·itemSpace by 3, and integer division drops
        // any remainder.
        return (DeviceUtils.getUsableScreenWidth(AppGlobals.getContext()) - marginLeft * 2 - itemSpace * (size - 1)) / size
    }
}
