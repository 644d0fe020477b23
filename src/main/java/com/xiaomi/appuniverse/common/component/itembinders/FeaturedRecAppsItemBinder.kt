/*
 * Lays out recommended app items horizontally through HorizontalAppItemBinder, overriding only how
 * each item view is sized.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

class FeaturedRecAppsItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    HorizontalAppItemBinder(iNativeContext) {

    override fun adjustItemViewSize(itemView: BaseHorizontalItemView, position: Int) {
        // Passes the total item count, the factor 4.274, two dp-converted spacings and the
        // position; BaseHorizontalItemView does the sizing.
        itemView.adjustItemViewSize(adapter.data.size, 4.274f, dp2Px(7.27f), dp2Px(14.55f), position)
    }
}
