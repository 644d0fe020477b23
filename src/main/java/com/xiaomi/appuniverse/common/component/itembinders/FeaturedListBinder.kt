/*
 * Binds FeaturedListComponent items with ListShowMoreBinder's behaviour unchanged; the class only
 * fixes the generic component type.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedListComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class FeaturedListBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    ListShowMoreBinder<FeaturedListComponent>(iNativeContext)
