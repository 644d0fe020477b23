/*
 * Gives VerticalHotNewsComponent items their own binder type, with all binding inherited unchanged
 * from BaseNativeComponentBinder.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.hotwords.VerticalHotNewsComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class VerticalHotNewsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<VerticalHotNewsComponent>(iNativeContext)
