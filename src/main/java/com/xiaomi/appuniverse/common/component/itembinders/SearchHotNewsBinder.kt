/*
 * Search hot-news rows reuse AladdinAppBinder's binding and behaviour unchanged, with nothing
 * overridden.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class SearchHotNewsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    AladdinAppBinder(iNativeContext) {
}
