/*
 * Binds BaseNativeComponent items by handing each component's dataBean to an item view that
 * implements IBindable. It gathers exposure analytics from whichever laid-out view implements
 * IAnalyticInterface. In search fragments it also stamps the holder position into the bean's extra
 * params before binding.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.business_ui.search.NativeBaseSearchFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

abstract class BaseNativeComponentBinder<T : BaseNativeComponent>(
    iNativeContext: INativeFragmentContext<BaseFragment>
) :
    BaseNativeBinder<T>(iNativeContext) {

    /**
     * Returns null when the layout manager has no view at this position, for example when it is
     * scrolled off, or when the view does not implement IAnalyticInterface; the view is also told
     * whether it is completely visible.
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        val view = adapter.recyclerView.layoutManager?.findViewByPosition(position)
        var list: List<AnalyticParams>? = null
        if (view is IAnalyticInterface) {
            list =
                view.getExposeEventItems(UIUtils.isViewCompleteVisible(view))
        }
        return list
    }

    override fun bindItem(holder: BaseViewHolder, component: T) {
        // Item views that are not IBindable receive no data at all.
        if (holder.itemView is IBindable) {
            val bindable = holder.itemView as IBindable
            if (iNativeContext is NativeBaseSearchFragment) {
                component.dataBean?.let {
                    it.addExtParam("searchAppPosition", holder.position)
                    it.addExtParam("searchPosition", holder.position)
                }
            }
            // adapterPosition is -1 while the holder is not tied to an adapter position; in that
            // case holder.position is used instead.
            val pos = if (holder.adapterPosition == -1) {
                holder.position
            } else {
                holder.adapterPosition
            }
            bindable.onBindItem(
                iNativeContext,
                component.dataBean!!,
                pos
            )
        }
    }
}
