/*
 * Card for a horizontal list that sizes each item so about 2.76 cards span the screen. Height
 * follows from width by a fixed ratio, and margins follow the same first/last scheme as the
 * subject card.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import kotlin.math.roundToInt

class FeaturedZoneItemView(context: Context, attrs: AttributeSet?) : FeaturedListItemView(context, attrs) {
    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        // 维持比例，只处理宽
        val leftPadding = ResourceUtils.adjustDp2px(21.82f)
        val rightPadding = ResourceUtils.adjustDp2px(12.36f)
        val screenWidth = DeviceUtils.getUsableScreenWidth(context)
        // Example: 1080px screen with 60px left and 34px right padding gives (1080-60-68)/2.76 =
        // 345.5, which becomes 345.
        val viewWidth = ((screenWidth - leftPadding - rightPadding * 2) / DEFAULT_SHOW_COUNT).toInt()
        val lp = (layoutParams as RecyclerView.LayoutParams)
        lp.width = viewWidth
        // Fixed height-to-width ratio; the UI config passed in is not consulted.
        lp.height = (viewWidth * 1.2940795858945324).roundToInt()
        // The first card gets leftPadding and later cards get rightPadding; the last card also
        // gets leftPadding on its right.
        lp.leftMargin = if (position == 0) leftPadding else rightPadding
        lp.rightMargin = if (position + 1 == count) leftPadding else 0
        layoutParams = lp
    }

    companion object {
        const val DEFAULT_SHOW_COUNT = 2.76f
    }
}
