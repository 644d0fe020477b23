/*
 * Reuses AppSuggestHorizontalItemBinder unchanged under its own type, adding no overrides or extra
 * state.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class VerticalMoreAppsItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    AppSuggestHorizontalItemBinder(iNativeContext)
