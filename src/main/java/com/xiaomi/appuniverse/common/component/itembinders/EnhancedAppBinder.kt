/*
 * Reuses ListAppItemBinder unchanged for enhanced app items and adds no behavior of its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class EnhancedAppBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    ListAppItemBinder(iNativeContext)
