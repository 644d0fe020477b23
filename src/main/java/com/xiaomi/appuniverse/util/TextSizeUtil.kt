/*
 * Scales a base text size by the system font scale and, only in elder mode, raises the result to a
 * floor that depends on the screen size.
 */
package com.xiaomi.appuniverse.util

import android.content.res.Configuration
import android.content.res.Resources

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.autosize.ScreenUtils

/**
 * 调整相应大小至新的文本大小
 *
 * @param size  初始文本大小
 */
fun scaleTextSize(size: Float): Float {
    val resources: Resources = AppGlobals.getResources()
    val configuration: Configuration = resources.configuration
    return (size * configuration.fontScale)
}

fun finalTextSize(size: Float): Float {
    val textSizeSp = scaleTextSize(size)
    // For example, size 10 at font scale 1.2 gives 12. That 12 is returned unless elder mode is on
    // and it is below the floor chosen here.
    val minTextSizeDp = if (ScreenUtils.getScreenSize(AppGlobals.getContext())[0] == 720) {
        ResourceUtils.px2dp(58f).toFloat()
    } else {
        ResourceUtils.px2dp(80f).toFloat()
    }
    return if (ElderChecker.isElderMode() && textSizeSp < minTextSizeDp) {
        minTextSizeDp
    } else {
        textSizeSp
    }
}
