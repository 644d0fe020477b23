/*
 * Binds NotIncludeComponent items with no overrides, so all binding behavior comes from
 * BaseNativeComponentBinder.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.NotIncludeComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class NotIncludeAppBinder (iNativeContext: INativeFragmentContext<BaseFragment>) :
	BaseNativeComponentBinder<NotIncludeComponent>(iNativeContext) {

}
