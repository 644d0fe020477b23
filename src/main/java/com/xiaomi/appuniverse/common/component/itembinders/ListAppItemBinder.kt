/*
 * Binds single-row app list items. After the base binding, it sets the top and bottom margins of
 * the content_view area from the neighbouring adapter entries, then hands the item view to the
 * app-suggest helper. Margins are set only in a NativeSearchResultFragment UI context and for
 * components of type listApp. Elsewhere the layout params are left untouched. Each margin is 0,
 * one unit or, for the bottom only, two units, and it is recomputed from the adapter's current
 * data on every bind.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.ViewGroup
import android.widget.RelativeLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeSearchTopAdNormalAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RecommendCollectionComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.item_view.ListAppItemView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils

/**
 * 应用列表单行
 */
open class ListAppItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext) {

    fun setViewMargin(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        if (iNativeContext.getUIContext() is NativeSearchResultFragment && "listApp" == component.componentType) {
            val itemViewWrapper = holder.itemView
            // The single spacing unit; every margin set below is 0, this value or twice it.
            val paddingMargin = dp2Px(10.909091f / 3)
            var topMargin = 0
            var bottomMargin = 0
            try {
                // Neighbour lookups are range-checked, but the lookup of the current item is not.
                // A position of -1 therefore throws there, and the catch turns that into a log
                // line, keeping the margins set so far.
                val upPosition = holder.adapterPosition - 1
                val upUpPosition = holder.adapterPosition - 2
                val nextPosition = holder.adapterPosition + 1
                val currentPosition = holder.adapterPosition
                val dataSize = adapter.data.size
                //上一个不是ListAppComponent或RecommendCollectionComponent时，加一个marginTop
                if ((upPosition >= 0) && (upPosition < dataSize)
                    && (adapter.data.get(upPosition) !is ListAppComponent)
                    && (adapter.data
                        .get(upPosition) !is RecommendCollectionComponent)
                    && (!Client.isEnableDarkMode() || (adapter.data
                        .get(upPosition) !is NativeSearchTopAdNormalAppComponent))
                ) {
                    // In dark mode, a NativeSearchTopAdNormalAppComponent above does not add top
                    // spacing; with dark mode off, it does.
                    topMargin = paddingMargin
                }
                //该group存在抬头或为第一项时，加一个marginTop
                val listAppComponent = adapter.data.get(currentPosition) as ListAppComponent
                // The cast needs the current entry to be a ListAppComponent; otherwise it throws
                // and bottom stays 0. A title, or being at position 0, adds top spacing even when
                // the item above is a list item.
                if (!TextUtils.isEmpty(listAppComponent.data?.labelData?.title) ||
                    (holder.adapterPosition == 0)
                ) {
                    topMargin = paddingMargin
                }
                //nextPosition有效，表示该group不是最后一个
                if ((nextPosition > 0) && nextPosition < dataSize) {
                    // A following ListAppComponent adds bottom spacing only when it has a title. A
                    // following item of any other type always adds it.
                    if (adapter.data
                            .get(nextPosition) is ListAppComponent
                    ) {
                        //下一个存在抬头时，加一个marginBottom
                        val nextListAppComponent =
                            adapter.data.get(nextPosition) as ListAppComponent
                        if (!TextUtils.isEmpty(nextListAppComponent.data?.labelData?.title)) {
                            bottomMargin = paddingMargin
                        }
                    } else if (adapter.data
                            .get(nextPosition) !is ListAppComponent
                    ) {
                        bottomMargin = paddingMargin
                    }
                }
                // Overrides the bottom value set above. Example: an item at position 3 with data
                // size 5, a non-list entry at 2, an untitled ListAppComponent at 4 and a
                // RecommendCollectionComponent at 1 ends with top one unit and bottom two units.
                if ((upUpPosition >= 0) && (upUpPosition < dataSize) && (adapter.data
                        .get(upUpPosition) is RecommendCollectionComponent)
                ) {
                    bottomMargin = paddingMargin * 2
                }
            } catch (e: java.lang.Exception) {
                // Only the exception message is logged; the item still gets the margins computed
                // before the failure.
                Log.e("BaseNativeBinder", e.message.toString())
            }
            //更新样式
            val area =
                itemViewWrapper.findViewById<RelativeLayout>(R.id.content_view)
            val params = area.layoutParams as ViewGroup.MarginLayoutParams
            // Both margins are written even when they are 0, which clears values left from an
            // earlier bind of the same view.
            params.bottomMargin = bottomMargin
            params.topMargin = topMargin
        }
    }

    override fun bindItem(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        super.bindItem(holder, component)
        // The margins are set after the base binding and before the app-suggest step.
        setViewMargin(holder, component)

        // handle app suggest view
        val listAppItemView = holder.itemView.findViewById<ListAppItemView>(R.id.native_app_item_view)
        // Layouts without a native_app_item_view, or with no suggest helper, skip this step.
        listAppItemView?.appSuggestViewHelper?.handleBindAppSuggestView(
            holder, component, uiContext, adapter
        )
    }

}
