/*
 * Binds multi-item app list rows the same way as the parent, then adds two steps. It sets a fixed
 * top padding on the row. When the row is a SupportSuggestListAppsView, it passes the holder,
 * component, context and adapter to that view's suggest helper.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MultiItemListAppsComponent
import com.xiaomi.appuniverse.common.component.search_information.SupportSuggestListAppsView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

class SupportSuggestListAppsBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : MultiItemListAppsBinder(iNativeContext) {
    override fun bindItem(holder: BaseViewHolder, component: MultiItemListAppsComponent) {
        super.bindItem(holder, component)
        // Overrides the parent's vertical padding with a top of 10.9 dp in pixels and a bottom of
        // zero, keeping the left and right padding.
        holder.itemView?.setPadding(
            holder.itemView.paddingLeft,
            dp2Px(10.9f),
            holder.itemView.paddingRight,
            0
        )
        (holder.itemView as? SupportSuggestListAppsView)?.suggestListHelper?.handleBindAppSuggestView(
            holder,
            component,
            iNativeContext,
            adapter
        )
    }
}
