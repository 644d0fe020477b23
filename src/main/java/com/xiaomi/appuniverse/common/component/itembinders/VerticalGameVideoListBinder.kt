/*
 * Binds single-item app list rows, registering shadow_content_view as a clickable child. After the
 * parent binding, rows that implement IAdjustSize resize themselves.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.IAdjustSize
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class VerticalGameVideoListBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.shadow_content_view)
    }

    override fun bindItem(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        super.bindItem(holder, component)
        val itemView = holder.itemView
        // Passes the adapter's total item count, this row's position and the item's UI config,
        // which is null when the component has no data.
        if (itemView is IAdjustSize) {
            itemView.adjustViewSize(
                adapter.data.size,
                holder.adapterPosition,
                component.data?.nativeItemUiConfig
            )
        }
    }
}
