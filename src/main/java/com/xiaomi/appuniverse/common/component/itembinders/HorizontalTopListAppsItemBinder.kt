/*
 * Reuses AppSuggestHorizontalItemBinder unchanged, adding no members or overrides of its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class HorizontalTopListAppsItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    AppSuggestHorizontalItemBinder(iNativeContext)
