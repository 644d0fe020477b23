/*
 * Binds RateAppComponent items with the base component binder's behaviour, adding no click targets
 * or overrides.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.business_ui.detail.RateAppComponent
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class RateAppBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<RateAppComponent>(iNativeContext) {
}
