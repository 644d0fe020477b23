/*
 * Extends SingleItemListAppsBinder for rows containing a FirstIntensifyAppView. After the parent
 * binds the row, the view's suggestion helper, when both the view and helper exist, binds its
 * extra suggestion area using the holder, component, uiContext and adapter.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.item_view.FirstIntensifyAppView
import com.xiaomi.appuniverse.ui.BaseFragment

class FirstIntensifyAppBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.native_app_item_view)
    }

    /**
     * Returns true only when hosted by NativeSearchSugFragment; every other host gets false.
     */
    override fun needOptExpose(): Boolean {
        return iNativeContext is NativeSearchSugFragment
    }

    override fun bindItem(holder: BaseViewHolder, component: SingleItemListAppsComponent) {
        // Parent binding runs first, so the suggestion helper works on a row that is already
        // bound.
        super.bindItem(holder, component)
        holder.itemView?.findViewById<FirstIntensifyAppView>(R.id.native_app_item_view)?.let {
            it.appSuggestViewHelper?.handleBindAppSuggestView(holder, component, uiContext, adapter)
        }
    }

}
