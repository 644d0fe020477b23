/*
 * Reuses MultiItemListAppsBinder unchanged under its own type, with no overrides or extra state.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class TodayNewsRankBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    MultiItemListAppsBinder(iNativeContext)
