/*
 * Reuses BaseCardItemBinder and only registers the unfold container and the app item view as child
 * click targets, like the other card binders.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class GameCategoryHorizontalBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseCardItemBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.unfold_container, R.id.app_item_view)
    }

}
