package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 排行榜 - app item
 */
class RankListAppItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : SingleItemListAppsBinder(iNativeContext)
