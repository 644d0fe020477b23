package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.RankCategoryListComponent
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 排行榜 - 板块
 */
class RankCategoryCardBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<RankCategoryListComponent>(iNativeContext)
