/*
 * Holds the appearance settings shared by the download button views; -1 marks an unset color or
 * size.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.graphics.Typeface
import com.xiaomi.appuniverse.R

/**
 * ActionContainerConfig 的基类
 */
open class BaseAreaConfig {
    var pageInDarkMode = false
    var progressTextStyle = 0
    var transparentBg = false
    var borderColor = -1
    var progressBackgroundColor = -1
    var internalBackgroundColor = -1
    var internalPressBackgroundColor = -1
    /**
     * Used for both corner radii of the rounded background and border.
     */
    var areaRadius = -1f
    var borderWidth = -1f
    var normalTextColor = -1
    var disableTextColor = -1
    var textEndColor = -1
    var normalTextSize = -1f
    var textPadding = -1f
    var normalTextStyle = Typeface.BOLD
    var normalTextAppearance = R.style.TextAppearance
}
