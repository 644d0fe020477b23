/*
 * Binds collection cards with the same data and show-more handling as MultiItemListAppsBinder, but
 * sets its own padding.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MultiItemListAppsComponent
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 原生的应用收藏卡片
 */
class NativeCollectionAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    MultiItemListAppsBinder(iNativeContext) {

    override fun bindItem(holder: BaseViewHolder, component: MultiItemListAppsComponent) {
        super.bindItem(holder, component)

        // 重设下间距
        val itemView = holder.itemView
        // This runs after super.bindItem, so it replaces the search-page padding rule. In every
        // fragment the top is 10.9dp and the bottom is 5.818182dp, both in pixels, with left and
        // right unchanged.
        itemView.setPadding(
            itemView.paddingLeft, dp2Px(10.9f), itemView.paddingRight, dp2Px(5.818182f)
        )
    }
}
