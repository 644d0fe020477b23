/*
 * Gives SubpageCardComponent items their own binder type, with all binding inherited unchanged
 * from BaseNativeComponentBinder and the given fragment context.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SubpageCardComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class SubpageCardBinder(
    iNativeContext: INativeFragmentContext<BaseFragment>
) : BaseNativeComponentBinder<SubpageCardComponent>(iNativeContext)
