/*
 * Binds MultiItemListAppsComponent cards, inheriting the show-more click handling from
 * ListShowMoreBinder. The only addition is a padding change that applies just inside the native
 * search result fragment.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MultiItemListAppsComponent
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 *
 * 多条应用列表
 *
 */
open class MultiItemListAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    ListShowMoreBinder<MultiItemListAppsComponent>(iNativeContext) {

    override fun bindItem(holder: BaseViewHolder, component: MultiItemListAppsComponent) {
        super.bindItem(holder, component)
        // 在搜索结果页中重设上下间距
        val itemView = holder.itemView
        // Only inside NativeSearchResultFragment is the top padding set to 10.9dp in pixels and
        // the bottom padding to 0. Left and right keep their current values. In other fragments
        // the padding stays as the view already has it.
        if (uiContext is NativeSearchResultFragment) {
            itemView.setPadding(itemView.paddingLeft,
                dp2Px(10.9f),
                itemView.paddingRight,
                0)
        }
    }
}
