/*
 * Renders a vertical app item with an icon size taken from a dimen resource and a 13.09 dp corner
 * radius. In dark mode, inflation also hides its backgrounds and recolors the name text and the
 * installing button background.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils

class GameBigPicAppItemView(context: Context, attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {
    override fun getAppIconRadius(): Int {
        return dp2Px(13.09f)
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_54_54)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        if (Client.isEnableDarkMode()) {
            val contentBackground = contentView.background
            // Alpha 0 makes the content and item backgrounds invisible while leaving them set on
            // the views.
            contentBackground.setAlpha(0)
            background.setAlpha(0)
            DarkUtils.adaptDarkTextColorValue(displayNameTv, resources.getColor(R.color.white))
            actionContainer.baseViewConfig
                .installingBgColor = resources.getColor(R.color.white_26_transparent)
        }

        setCatchTouchEvent(false)
    }
}
