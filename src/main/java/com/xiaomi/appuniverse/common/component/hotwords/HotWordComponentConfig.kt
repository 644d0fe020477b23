/*
 * Supplies pixel sizes for laying out hot-word tags, read from dimension resources. Most values
 * are read once, when the companion object is first used. hotWordsAreaWidth and sizeText are
 * getters that are re-evaluated on every access. sizeMargin, tagWidth and itemVerticalPadding all
 * share one base spacing.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.UIUtils

class HotWordComponentConfig {
    companion object {
        private val baseSpacing =
            AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_9)
        //单元格横向间隙
        val sizeMargin = baseSpacing
        val sizeMarginHalf = sizeMargin / 2
        val minSizePadding = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_36_36)

        /**
         * Width left for tags: screen width minus the side dimension, taken once for each side.
         */
        val hotWordsAreaWidth: Int
            get() = UIUtils.getScreenWidth(AppGlobals.getContext()) -
                    AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_16_36) * 2
        //tag绘制宽度余量
        val tagWidth = baseSpacing
        //最大行数
        const val MAX_LINE = 3

        val sizeText: Int
            get() = AppGlobals.getResources().getDimensionPixelSize(R.dimen.sp_14_54)
        val wordsTagHorizontalSpacing =
            AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_3_63)
        val hotWordsVerticalPadding =
            AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_5_45)
        val itemVerticalPadding = baseSpacing
    }

}
