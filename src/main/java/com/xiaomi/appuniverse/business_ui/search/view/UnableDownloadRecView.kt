/*
 * Customises the vertical app item for recommendations shown when a download isn't possible. It
 * sets the icon size and corner radius, and dark-mode backgrounds for the item and its horizontal
 * divider. Those backgrounds are applied both at inflation and in handleDarkMode.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ResourceUtils

class UnableDownloadRecView(
    context: Context,
    attrs: AttributeSet
) : BaseVerticalItemView(context, attrs) {

    override fun getAppIconRadius() = ResourceUtils.dp2px(13.09f)

    override fun getAppIconSize() = resources.getDimensionPixelSize(R.dimen.dp_54_54)

    override fun handleDarkMode() {
        DarkUtils.adaptDarkBackground(this, R.drawable.bg_1fffffff_bottom_36px)
        DarkUtils.adaptDarkBackgroundColor(findViewById<View>(R.id.split_horizontal), R.color.white_06_transparent)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Clears any touch listener that the base class placed on contentView during its own
        // inflation.
        contentView.setOnTouchListener(null)
        DarkUtils.adaptDarkBackground(this, R.drawable.bg_1fffffff_bottom_36px)
        DarkUtils.adaptDarkBackgroundColor(findViewById<View>(R.id.split_horizontal), R.color.white_06_transparent)
    }

}
