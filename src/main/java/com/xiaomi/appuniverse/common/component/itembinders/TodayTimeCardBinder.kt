/*
 * Gives TodayTimeCardComponent items their own binder type, with all binding inherited unchanged
 * from BaseNativeComponentBinder.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.TodayTimeCardComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class TodayTimeCardBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<TodayTimeCardComponent>(iNativeContext)
