/*
 * Narrows the featured list app spacing to half the parent's margin and adds handling for the
 * search suggestion screen. On that screen, the bottom-gap rule drops the gap before a rich media
 * suggestion and for items whose ui config sets isXSmall or isXXSmall. Exposure optimisation is
 * also enabled only there. Each bind and child click is passed on to the app suggest view attached
 * to the FeaturedListAppItemView.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.app_suggest_view.AppSuggestViewManager
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SugRichMediaComponent
import com.xiaomi.appuniverse.common.component.item_view.FeaturedListAppItemView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

open class FeaturedListAppItemBinderV2(iNativeContext: INativeFragmentContext<BaseFragment>) :
    FeaturedListAppItemBinder(iNativeContext) {

    override fun isNeedSetMarginBottom(
        holder: BaseViewHolder,
        count: Int,
        currentData: AppInfoNative?
    ): Boolean {
        val nextIndex = holder.adapterPosition + 1
        var leaveGap = super.isNeedSetMarginBottom(holder, count, currentData)
        if (iNativeContext.uiContext is NativeSearchSugFragment) {
            // No bottom gap is left when the next entry is a rich media suggestion.
            if (adapter.data[nextIndex] is SugRichMediaComponent) {
                return false
            }
            // Otherwise the base result stands only if neither isXSmall nor isXXSmall is true; a
            // null config or null data keeps it.
            leaveGap =
                currentData?.nativeItemUiConfig?.isXSmall != true && (currentData?.nativeItemUiConfig?.isXXSmall != true) && leaveGap
        }
        return leaveGap
    }

    override fun getMargin(): Int {
        return dp2Px(3.6363637f)
    }

    override fun needOptExpose(): Boolean {
        return iNativeContext is NativeSearchSugFragment
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        component: SingleItemListAppsComponent,
        position: Int
    ) {
        super.onChildClick(holder, view, component, position)
        // Records the entered detail with its position, after the base click handling has run.
        holder.itemView.findViewById<FeaturedListAppItemView>(R.id.native_app_item_view)?.let {
            AppSuggestViewManager.instance.recordEnterDetailView(it, position)
        }

    }

    override fun bindItem(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        super.bindItem(holder, component)
        val showAppSuggestsView =
            holder.itemView.findViewById<FeaturedListAppItemView>(R.id.native_app_item_view)
        // Lets the item view's suggest helper bind its suggestion view, using the holder,
        // component, ui context and adapter.
        showAppSuggestsView?.appSuggestViewHelper?.handleBindAppSuggestView(
            holder,
            component,
            uiContext,
            adapter
        )
    }
}
