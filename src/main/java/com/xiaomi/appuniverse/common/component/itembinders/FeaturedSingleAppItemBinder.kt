/*
 * Uses SingleItemListAppsBinder unchanged, giving single featured app items a binder type of their
 * own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class FeaturedSingleAppItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleItemListAppsBinder(iNativeContext)
