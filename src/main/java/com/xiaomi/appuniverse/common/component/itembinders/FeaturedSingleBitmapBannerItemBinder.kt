/*
 * Binds NativeSingleBitmapBannerComponent items with BaseNativeComponentBinder's default
 * behaviour; the class adds no code and only fixes the component type.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.NativeSingleBitmapBannerComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class FeaturedSingleBitmapBannerItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<NativeSingleBitmapBannerComponent>(iNativeContext)
