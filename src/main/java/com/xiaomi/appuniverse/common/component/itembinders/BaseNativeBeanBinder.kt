/*
 * Shared binding for BaseNativeBean items. bindItem hands the bean, context and a position to item
 * views that implement IBindable, adding search position params on search fragments. Click, child
 * click and long click first make sure bindItem has run, through one flag owned by the binder.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.business_ui.search.NativeBaseSearchFragment
import com.xiaomi.appuniverse.business_ui.search.isHorizontalComponent
import com.xiaomi.appuniverse.business_ui.search.isLittleGameAladdinComponent
import com.xiaomi.appuniverse.business_ui.search.isSearchSugAndSearchResult
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.ui.BaseFragment

abstract class BaseNativeBeanBinder<T : BaseNativeBean>(
        iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeBinder<T>(iNativeContext) {

    /**
     * Held per binder, not per item, and set even when the item view is not IBindable. Once any
     * item is bound, ensureDataBound stops calling bindItem.
     */
    private var hasOnceBound = false

    private fun ensureDataBound(holder: BaseViewHolder, data: T) {
        if (!hasOnceBound) bindItem(holder, data)
    }

    private fun trackPosition(data: BaseNativeBean, iNativeContext: NativeBaseSearchFragment, position: Int) {
        // && binds tighter than ||, so the holder position is used if the component is neither a
        // little-game Aladdin nor horizontal, or if the tag is not search-sug/result. Otherwise
        // the parent's refPosition is used, and nothing is added if parentData or its refInfo is
        // null.
        if (!isLittleGameAladdinComponent(data.componentType) &&
                !isHorizontalComponent(data.componentType)
                || !isSearchSugAndSearchResult(iNativeContext.tag)) {
            data.addExtParam("searchPosition", position)
        } else {
            data.parentData?.refInfo?.let {
                data.addExtParam("searchPosition", it.refPosition)
            }
        }
    }

    override fun bindItem(holder: BaseViewHolder, data: T) {
        (holder.itemView as? IBindable)?.let {
            if (iNativeContext is NativeBaseSearchFragment) {
                data.addExtParam("searchAppPosition", holder.position)
                trackPosition(data, iNativeContext, holder.position)
            }
            val index: Int =
            if (holder.adapterPosition == RecyclerView.NO_POSITION) {
                 holder.position
            } else holder.adapterPosition
            data.initPos(index)
            it.onBindItem(iNativeContext, data, index)
        }
        hasOnceBound = true
    }

    override fun onChildClick(holder: BaseViewHolder, view: View, data: T, position: Int) {
        super.onChildClick(holder, view, data, position)
        ensureDataBound(holder, data)
    }

    override fun onClick(holder: BaseViewHolder, view: View, data: T, position: Int) {
        super.onClick(holder, view, data, position)
        ensureDataBound(holder, data)
    }

    override fun onLongClick(holder: BaseViewHolder, view: View, data: T, position: Int): Boolean {
        // Unlike click and child click, binding is ensured before the superclass handler runs,
        // whose result is returned unchanged.
        ensureDataBound(holder, data)
        return super.onLongClick(holder, view, data, position)
    }

}
