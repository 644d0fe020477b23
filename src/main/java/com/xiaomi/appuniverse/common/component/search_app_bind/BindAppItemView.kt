/*
 * Shows a bound app as a vertical search item, with the icon sized from the dp_54_54 dimension and
 * rounded to 13.09dp. Once inflated, it passes false to setCatchTouchEvent.
 */
package com.xiaomi.appuniverse.common.component.search_app_bind

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.util.ResourceUtils

class BindAppItemView(context: Context, attrs: AttributeSet?) :
    BaseVerticalItemView(context, attrs) {

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_54_54)
    }

    override fun getAppIconRadius(): Int {
        return ResourceUtils.dp2px(13.09f)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setCatchTouchEvent(false)
    }
}
