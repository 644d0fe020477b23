/*
 * Sizes and colours one banner card inside a horizontally scrolling RecyclerView row. Binding
 * defers to FeaturedListItemView for shared content. It then recolours the divider line and both
 * titles from the FeaturedData, using a ColorUtils fallback for any null colour. adjustViewSize
 * sets the card's width so that about 2.1 cards fit across the usable screen, derives the height
 * from that width with a fixed ratio, and gives the outer edge padding only to the first and last
 * items.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedData
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.Trace
import kotlin.math.roundToInt

class FeaturedBannerItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    FeaturedListItemView(context, attrs) {

    private lateinit var bannerLine: TextView

    companion object {
        /**
         * Divisor for the available width; a fractional count leaves part of a third card visible
         * at the edge.
         */
        const val DEFAULT_SHOW_COUNT = 2.1f //2.1 view
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("FeaturedBannerItemView.onBindData")
        super.onBindData(iNativeContext, data, position)
        // Re-casts the same bean into the inherited featuredData field; a bean that is not
        // FeaturedData throws ClassCastException.
        featuredData = data as FeaturedData
        bannerLine.setBackgroundColor(featuredData.lineColorId ?: ColorUtils.stringToColorInt(""))
        tvMainTitle.setTextColor(featuredData.mainTitleColorId ?: ColorUtils.stringToColorInt(""))
        tvSecondTitle.setTextColor(featuredData.secondTitleColorId ?: ColorUtils.stringToColorInt(""))
        Trace.endSection()
        // Runs after Trace.endSection, so its cost falls outside the traced section.
        this.handleDebugInfo(featuredData)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bannerLine = findViewById(R.id.banner_line)
    }

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        val horizontalPaddingStartDp = 21.82f
        val itemMarginDp = 9.09f
        val adjustHorizontalPaddingStart = ResourceUtils.adjustDp2px(horizontalPaddingStartDp)
        val adjustHorizontalPaddingEnd = adjustHorizontalPaddingStart
        val adjustItemMargin = ResourceUtils.adjustDp2px(itemMarginDp)
        val measuredWidth = DeviceUtils.getUsableScreenWidth(context)
        // Only the start padding and two item margins are subtracted. Example: if this comes to
        // 945 px, finalWidth is (945 / 2.1).toInt() = 450 and finalHeight is round(450 ×
        // 0.5652537813116517) = 254.
        val availableWidth = measuredWidth - adjustHorizontalPaddingStart - adjustItemMargin * 2
        val finalWidth = (availableWidth / DEFAULT_SHOW_COUNT).toInt()
        val finalHeight = (finalWidth * 0.5652537813116517).roundToInt()
        val layoutParams = layoutParams as RecyclerView.LayoutParams
        layoutParams.width = finalWidth
        layoutParams.height = finalHeight
        // With count 1 the only item takes both the start and the end padding. Middle items get
        // just the item margin on the left and none on the right.
        layoutParams.leftMargin = if (position == 0) {
            adjustHorizontalPaddingStart
        } else {
            adjustItemMargin
        }
        layoutParams.rightMargin = if (position + 1 == count) {
            adjustHorizontalPaddingEnd
        } else {
            0
        }
        // The existing params object is mutated and then reassigned, so setLayoutParams requests a
        // new layout with the new size and margins.
        setLayoutParams(layoutParams)
    }

}
