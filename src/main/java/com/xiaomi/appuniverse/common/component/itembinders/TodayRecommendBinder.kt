/*
 * Binds a TodayRecommendComponent through the Three2TwoBinder chain, then resets the row's top and
 * bottom padding from dimension resources while keeping its side padding.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.TodayRecommendComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class TodayRecommendBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    Three2TwoBinder<TodayRecommendComponent>(iNativeContext) {
    override fun bindItem(holder: BaseViewHolder, component: TodayRecommendComponent) {
        super.bindItem(holder, component)
        val recommendView = holder.itemView
        // Inside NativeSearchGuideFragment, adapter position 0 gets the larger dp_15_63 top gap
        // and every later row dp_10_54, while the bottom is dp_10_54 either way.
        if (uiContext is NativeSearchGuideFragment) {
            val top: Int
            top = if (holder.adapterPosition == 0) {
                AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_15_63)
            } else {
                AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_54)
            }
            recommendView.setPadding(
                recommendView.paddingLeft, top, recommendView.paddingRight,
                AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_54)
            )
        } else {
            // In any other host, top and bottom both use dp_10_54, so the first row gets no extra
            // gap.
            recommendView.setPadding(
                recommendView.paddingLeft, AppGlobals.getResources()
                    .getDimensionPixelSize(R.dimen.dp_10_54), recommendView.paddingRight,
                AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_54)
            )
        }
    }
}
