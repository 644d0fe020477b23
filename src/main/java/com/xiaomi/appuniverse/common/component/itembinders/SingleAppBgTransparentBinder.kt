/*
 * Binds SubpageCardComponent items with all behaviour taken from BaseNativeComponentBinder, and is
 * open so that other binders can extend it.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SubpageCardComponent
import com.xiaomi.appuniverse.ui.BaseFragment

open class SingleAppBgTransparentBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<SubpageCardComponent>(iNativeContext)
