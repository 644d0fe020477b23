/*
 * A horizontal app item that takes its icon size from the display_icon_size_native dimension
 * resource and uses a fixed 15.27dp corner radius converted to pixels.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.utils.dp2Px

@SuppressLint("ViewConstructor")
class RecAppsItemView(context: Context, attrs: AttributeSet?) : BaseHorizontalItemView(context, attrs) {
    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.display_icon_size_native)
    }

    override fun getAppIconRadius(): Int {
        return 15.272727f.dp2Px()
    }
}
