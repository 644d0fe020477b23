/*
 * Sets the vertical margins of each SearchCloudGameComponent card after the parent binder's own
 * binding. Default top and bottom margins come from px_14 and px_36. Inside
 * NativeSearchResultFragment, px_4 and px_25 replace them.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.ViewGroup
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SearchCloudGameComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class SearchCloudGameBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<SearchCloudGameComponent>(iNativeContext) {

    override fun bindItem(holder: BaseViewHolder, component: SearchCloudGameComponent) {
        super.bindItem(holder, component)

        val rootView = holder.itemView
        var topMargin: Int = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_14)
        var btmMargin: Int = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_36)
        if (uiContext is NativeSearchResultFragment) {
            topMargin = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_4)
            btmMargin = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_25)
        }

        (rootView.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
            bottomMargin = btmMargin
            // this. is required here. Inside run, the local topMargin shadows the layout params
            // field, so a bare assignment would only set the local and leave the margin as it was.
            this.topMargin = topMargin
        }
    }
}
