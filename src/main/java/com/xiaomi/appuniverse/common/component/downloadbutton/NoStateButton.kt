/*
 * Switches a stateless action button between fixed looks. Each setter edits the shared
 * baseViewConfig colors in place, sets isEnabled and changes the label. Because the config is
 * changed rather than reset, any field a setter leaves alone keeps whatever an earlier setter
 * wrote, so the visible result depends on call order.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Color
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.DarkUtils

class NoStateButton : CommonAreaView {

    constructor(context: Context, config: ActionContainerConfig) : super(context, config)

    fun setMinaButtonUI() {
        isEnabled = true
        val color = context.resources.getColor(R.color.quick_game_theme_color)
        baseViewConfig.apply {
            borderColor = color
            normalTextColor = color
            progressBackgroundColor = Color.TRANSPARENT
            textEndColor = color
        }
        setItemsTextViewText(R.string.btn_quick_open)
    }

    fun setNotIncludeButtonUI() {
        isEnabled = false
        baseViewConfig.apply {
            borderColor = disableTextColor
            normalTextColor = AppGlobals.getResources().getColor(
                DarkUtils.adaptDarkRes(
                    R.color.black_40_transparent,
                    R.color.white_60_transparent
                )
            )
            // Copies the grey just assigned above, so the text and end colors match.
            textEndColor = normalTextColor
        }
        setItemsTextViewText(R.string.btn_install)
    }

    fun setOpenAutoUpdateUI() {
        // Only the label changes; the enabled state and colors stay as the previous setter left
        // them.
        setItemsTextViewText(R.string.open_wifi_update_item_open)
    }

    fun setOpenButtonUI() {
        isEnabled = true
        baseViewConfig.apply {
            borderColor = disableTextColor
            // Takes the current textEndColor, for example the theme color if setMinaButtonUI ran
            // earlier.
            normalTextColor = textEndColor
            transparentBg = true
        }
        setItemsTextViewText(R.string.btn_launch)
    }

    fun setUnableDownloadButtonUI() {
        isEnabled = false
        baseViewConfig.apply {
            borderColor = context.resources.getColor(
                DarkUtils.adaptDarkRes(
                    R.color.color_dedede,
                    R.color.color_353535
                )
            )
            normalTextColor = context.resources.getColor(
                DarkUtils.adaptDarkRes(
                    R.color.color_c6c6c6,
                    R.color.color_4c4c4c
                )
            )
            transparentBg = true
        }
        setItemsTextViewText(R.string.btn_install)
    }
}
