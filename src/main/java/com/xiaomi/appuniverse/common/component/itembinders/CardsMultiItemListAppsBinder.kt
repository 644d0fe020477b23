/*
 * A MultiItemListAppsBinder variant that adjusts padding by host fragment after the base binding.
 * Search results get a 10.9dp top padding and no bottom padding. Search suggestions get 7.27dp top
 * and bottom padding, but only for the featured horizontal video list with a small uiConfig.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.MultiItemListAppsComponent
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

class CardsMultiItemListAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    MultiItemListAppsBinder(iNativeContext) {

    override fun bindItem(
        holder: BaseViewHolder,
        component: MultiItemListAppsComponent
    ) {
        super.bindItem(holder, component)
        val rootView = holder.itemView
        val fragment = uiContext
        // Same padding rule as the no-labels variant: 10.9dp on top, 0 at the bottom.
        if (fragment is NativeSearchResultFragment) {
            rootView.setPadding(
                rootView.paddingLeft,
                dp2Px(10.9f),
                rootView.paddingRight,
                0
            )
        } else if (fragment is NativeSearchSugFragment && component.componentType == "nativeFeaturedHorizontalVideoList") {
            component.data?.let {
                it.uiConfig?.let { config ->
                    if (config.isSmall) {
                        rootView.setPadding(
                            rootView.paddingLeft,
                            dp2Px(7.27f),
                            rootView.paddingRight,
                            dp2Px(7.27f)
                        )
                    }
                }
            }
        }
    }
}
