/*
 * Holds the pixel sizes and counts for laying out hot-word tags in pages. Values with an
 * initializer are read from AppGlobals resources once, on first use of the companion. pageWidth,
 * sizeText and sizeTagText are getters that read resources on every access, so they follow
 * configuration changes.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.content.res.Configuration

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.UIUtils

class HotWordsViewConfig {

    /**
     * Initializers run on first access, so AppGlobals resources must be ready before any member
     * here is read.
     */
    companion object {
        //一行默认显示几个热词tag
        const val LINE_MAX_SIZE = 4

        // Section页热词最多3行
        const val MAX_LINE = 3

        /**
         * Start and end spacing read the same dimension, so both sides stay equal.
         */
        val pageStartSpacing = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_16_36)
        val pageEndSpacing = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_16_36)

        // 页内item中间间距
        val pageMiddleSpacing = AppGlobals.getResources().getDimensionPixelSize(R.dimen.component_hot_words_page_spacing)

        // 页之间的间距
        val sizeMargin = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_9)

        // 页之间的间距减半
        val sizeMarginHalf = sizeMargin / 2
        val minSizePadding = AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_26_18)
        /**
         * getDimensionPixelOffset truncates the scaled value, while getDimensionPixelSize rounds
         * it and keeps a non-zero size at least one pixel.
         */
        val wordsTagHorizontalPadding = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_4)
        val wordsTagHorizontalSpacing = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_4_36)

        //热词文字上下内边距
        val hotWordsVerticalPadding = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.component_hot_words_item_text_vertical_padding_spacing)


        //item背景图上下内边距
        val itemVerticalPadding = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.component_hot_words_item_vertical_padding_spacing)

        const val PAGE_TOP_SPACING = 0

        const val PAGE_BOTTOM_SPACING = 0


        /**
         * Example: a portrait width of 1080 with the two dimensions at 30 and 195 pixels gives
         * 855; the subtraction applies to whichever branch is taken.
         */
        val pageWidth: Int
            get() = when (AppGlobals.getResources().configuration?.orientation) {
                // 横屏时取屏幕高度
                Configuration.ORIENTATION_LANDSCAPE -> UIUtils.getScreenHeight(AppGlobals.getContext())
                // A null configuration or an undefined orientation falls through to the screen
                // width, the same as portrait.
                Configuration.ORIENTATION_PORTRAIT -> UIUtils.getScreenWidth(AppGlobals.getContext())
                else -> UIUtils.getScreenWidth(AppGlobals.getContext())
            } - AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_9) - AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_65_45)

        //文字的大小
        val sizeText:Int
            get() = AppGlobals.getResources().getDimensionPixelSize(R.dimen.component_hot_words_item_text_size)


        //算法标签的文字大小
        val sizeTagText:Int
            get() = AppGlobals.getResources().getDimensionPixelSize(R.dimen.component_hot_words_tag_text_size)
    }
}
