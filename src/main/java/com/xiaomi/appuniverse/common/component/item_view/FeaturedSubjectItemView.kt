/*
 * Horizontal-list card that extends FeaturedListItemView with its own sizing and an optional tag
 * label. adjustViewSize sets width, height and margins from the item's position and count.
 * onBindData lets the parent bind first, then shows or hides the tag based on featuredData.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import kotlin.math.roundToInt

class FeaturedSubjectItemView(context: Context, attrs: AttributeSet?) : FeaturedListItemView(context, attrs) {
    /**
     * Found in onFinishInflate, so it is unset until inflation finishes.
     */
    private lateinit var tagTv: TextView

    /**
     * Width is either a fraction of the screen or an even split into DEFAULT_SHOW_COUNT cards;
     * height always comes from the aspect ratio.
     */
    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        val widthPercent = nativeItemUiConfig?.widthPercent

        val aspectRatio = nativeItemUiConfig?.aspectRatio ?: 0.88803357f

        val leftPadding = ResourceUtils.adjustDp2px(20f)
        val rightPadding = ResourceUtils.adjustDp2px(9.81f)

        val screenWidth = DeviceUtils.getUsableScreenWidth(context)
        // Example: widthPercent 0.4 on a 1080px screen gives 432px wide.
        val viewWidth = if (widthPercent != null) {
            (screenWidth * widthPercent.toFloat())
        } else {
            (screenWidth - leftPadding - rightPadding * 2) / DEFAULT_SHOW_COUNT
        }.toInt()

        val lp = layoutParams as RecyclerView.LayoutParams
        lp.width = viewWidth
        lp.height = (viewWidth / aspectRatio).roundToInt()
        // Only the first card gets leftPadding on the left and only the last gets it on the right;
        // every gap between cards is rightPadding.
        lp.leftMargin = if (position == 0) leftPadding else rightPadding
        lp.rightMargin = if (position + 1 == count) leftPadding else 0
        layoutParams = lp
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Runs first so the inherited featuredData reflects this bean before the tag check reads
        // it.
        super.onBindData(iNativeContext, data, position)
        if (!featuredData.isTagValid()) {
            tagTv.visibility = GONE
        } else {
            tagTv.visibility = VISIBLE
            tagTv.text = featuredData.tag
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        tagTv = findViewById(R.id.tv_subject_tag)
    }

    companion object {
        /**
         * A fractional count means two full cards plus a sliver of the third fill the width.
         */
        const val DEFAULT_SHOW_COUNT = 2.1f
    }
}
