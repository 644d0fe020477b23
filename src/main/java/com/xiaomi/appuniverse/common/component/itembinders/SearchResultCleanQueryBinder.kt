/*
 * Binds clean-query search results the way SingleItemListAppsBinder does, and also registers
 * native_app_item_view for child-click callbacks.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class SearchResultCleanQueryBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : SingleItemListAppsBinder(iNativeContext) {
    init {
        addChildClickViewIds(R.id.native_app_item_view)
    }
}
