/*
 * Binds FeaturedGoldenAppComponent items with ListShowMoreBinder's behaviour unchanged; the class
 * only fixes the generic component type.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedGoldenAppComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class FeaturedGoldAppListBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
        ListShowMoreBinder<FeaturedGoldenAppComponent>(iNativeContext)
