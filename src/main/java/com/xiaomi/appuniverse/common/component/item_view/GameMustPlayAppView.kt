/*
 * Sizes the app icons of a horizontal item view: each icon is a quarter of the screen width minus
 * two 10.91dp and two 3.64dp insets, with a 14.545455dp corner radius.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet

import com.miui.mishare.app.util.ScreenUtil
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.ResourceUtils

class GameMustPlayAppView(context: Context, attrs: AttributeSet?) :
    BaseHorizontalItemView(context, attrs) {
    override fun getAppIconSize(): Int {
        return ScreenUtil.getScreenWidth(context) / 4 - ResourceUtils.dp2px(10.91f) * 2 - ResourceUtils.dp2px(3.64f) * 2
    }

    override fun getAppIconRadius(): Int {
        return dp2Px(14.545455f)
    }
}
