/*
 * Reuses SingleAppBgTransparentBinder unchanged, as a binder class of its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class SingleAppBgWhiteBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SingleAppBgTransparentBinder(iNativeContext)
