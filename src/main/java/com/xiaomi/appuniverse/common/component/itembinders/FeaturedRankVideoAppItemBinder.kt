/*
 * Keeps SingleItemListAppsBinder's binding and registers the banner, app item and shadow content
 * views, so taps on any of them reach click handling.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class FeaturedRankVideoAppItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext) {
    init {
        addChildClickViewIds(R.id.native_banner_item_view, R.id.app_item_view, R.id.shadow_content_view)
    }
}
