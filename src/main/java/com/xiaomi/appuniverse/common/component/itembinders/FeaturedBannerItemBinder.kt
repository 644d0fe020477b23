/*
 * Adds nothing to BaseFeaturedItemBinder, giving featured banner items a binder type of their own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class FeaturedBannerItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseFeaturedItemBinder(iNativeContext)
