/*
 * Binds list app items as ListAppItemBinder does, adding banner child clicks and a host-dependent
 * needOptExpose.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * Description: extends ListAppItemBinder
 */
class RecRichMediaBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : ListAppItemBinder(iNativeContext) {
    /**
     * True only when the host is NativeSearchSugFragment; every other host gets false.
     */
    override fun needOptExpose(): Boolean {
        return iNativeContext is NativeSearchSugFragment
    }

    /**
     * Registers the banner container and three banners so their clicks reach onChildClick.
     */
    init {
        addChildClickViewIds(R.id.banners, R.id.banner0, R.id.banner1, R.id.banner2)
    }
}
