/*
 * Uses BaseCardItemBinder's binding as is for immersive horizontal cards and only registers the
 * banner and app item views for child clicks.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class FeaturedHorizontalImmersiveCardsItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseCardItemBinder(iNativeContext) {
    init {
        addChildClickViewIds(R.id.native_banner_item_view, R.id.app_item_view)
    }
}
