/*
 * Hands out tag background colors from a fixed six-color palette in rotation.
 */
package com.xiaomi.appuniverse.common.utils

import android.graphics.Color

/*
* 给app标签提供背景色 按顺序取五彩斑斓的颜色
* */
object AppTagBackgroundColors {
    private val colors = arrayOf(
        Color.parseColor("#C2B7FC"),
        Color.parseColor("#A1C4ED"),
        Color.parseColor("#F9C982"),
        Color.parseColor("#FA9CB4"),
        Color.parseColor("#82D3B6"),
        Color.parseColor("#FCAF9E")
    )

    private var currentIndex = -1

    // 按顺序获取颜色
    fun nextColor(): Int {
        // Starting from -1, the first call yields index 0, and the seventh call wraps back to it.
        return colors[++currentIndex % colors.size]
    }
}
