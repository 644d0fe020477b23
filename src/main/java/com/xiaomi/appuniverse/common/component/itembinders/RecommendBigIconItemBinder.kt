/*
 * Keeps BaseCardItemBinder's behavior and only registers the featured item view and its icon as
 * child-click targets, so clicks on either reach the inherited onChildClick.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class RecommendBigIconItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseCardItemBinder(iNativeContext) {
    init {
        addChildClickViewIds(R.id.featured_item_view, R.id.featured_item_icon)
    }
}
