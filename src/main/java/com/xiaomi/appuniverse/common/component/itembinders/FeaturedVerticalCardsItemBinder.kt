/*
 * Reuses BaseCardItemBinder for a vertical card list and only registers the unfold container and
 * the app item view as child click targets.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 游戏精选纵向卡片列表
 */
class FeaturedVerticalCardsItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseCardItemBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.unfold_container, R.id.app_item_view)
    }
}
