/*
 * Search mini-app components are bound by Three2TwoBinder, typed to SearchMinaAppComponent, and
 * add no behaviour of their own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SearchMinaAppComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class SearchMinaAppBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : Three2TwoBinder<SearchMinaAppComponent>(iNativeContext) {
      // empty
}
