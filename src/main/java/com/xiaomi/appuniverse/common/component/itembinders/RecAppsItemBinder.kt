/*
 * Lays out each item of a horizontal app row as it is bound, choosing one of two layouts by the
 * hosting fragment. On NativeSearchGuideFragment it sets a resource-based bottom margin, a fixed
 * top padding and start and end margins by position. On other hosts it sets top and bottom padding
 * and leaves sizing to the item view's adjustItemViewSize.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

class RecAppsItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : HorizontalAppItemBinder(iNativeContext) {
    override fun adjustItemViewSize(itemView: BaseHorizontalItemView, position: Int) {
        if (uiContext is NativeSearchGuideFragment) {
            (itemView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dp2Px(AppGlobals.getResources().
                getDimensionPixelSize(R.dimen.rec_sug_bottom).toFloat())
            itemView.setPadding(itemView.paddingLeft, dp2Px(7.27f), itemView.paddingRight, itemView.paddingBottom)
            val margin = dp2Px(14.55f)
            val padding = dp2Px(3.1f)
            val layoutParams = itemView.layoutParams as? RecyclerView.LayoutParams
            // outer margin on the first and last item, small gap between items
            layoutParams?.run {
                // Every branch writes both sides because a recycled view keeps its old layout
                // params. With five items, position 0 gets margin at the start, position 4 gets
                // padding at the start and margin at the end, and positions 1 to 3 get padding at
                // the start. A single item only takes this first branch. An empty adapter makes
                // the last index -1, which no position matches.
                if (position == 0) {
                    marginStart = margin
                    marginEnd = 0
                } else if (position == (adapter?.data?.size ?: 0) - 1) {
                    marginEnd = margin
                    marginStart = padding
                } else {
                    marginStart = padding
                    marginEnd = 0
                }
            }
        } else {
            itemView.setPadding(itemView.paddingLeft, dp2Px(7.27f), itemView.paddingRight, dp2Px(10.91f))
            itemView.adjustItemViewSize(adapter?.data?.size ?: 0, 4.5f, dp2Px(10.91f), dp2Px(10.91f), position)
        }
    }
}
