/*
 * Abstract base that narrows BaseNativeComponentBinder to Three2TwoComponent subtypes, so each
 * subclass fixes the exact component type it binds.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.Three2TwoComponent
import com.xiaomi.appuniverse.ui.BaseFragment

abstract class Three2TwoBinder<T : Three2TwoComponent>(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<T>(iNativeContext)
