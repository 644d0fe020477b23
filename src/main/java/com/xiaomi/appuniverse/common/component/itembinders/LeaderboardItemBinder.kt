/*
 * Reuses SingleItemListAppsBinder unchanged; it adds no members or overrides.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class LeaderboardItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
        SingleItemListAppsBinder(iNativeContext)
