/*
 * Vertical app item for a single featured app. It overrides only the icon size, the icon corner
 * radius of about 9.82dp, and the touch-catching setting.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.utils.dp2Px

class FeaturedSingleAppItemView : BaseVerticalItemView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_43_64)
    }

    override fun getAppIconRadius(): Int {
        return 9.818182f.dp2Px()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs after super.onFinishInflate and turns touch catching off for this item.
        setCatchTouchEvent(false)
    }
}
