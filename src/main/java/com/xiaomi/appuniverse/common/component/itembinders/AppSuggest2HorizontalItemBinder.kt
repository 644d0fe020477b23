/*
 * Reuses AppSuggestHorizontalItemBinder's exposure logic with no overrides, as a separate binder
 * class.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class AppSuggest2HorizontalItemBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : AppSuggestHorizontalItemBinder(iNativeContext)
