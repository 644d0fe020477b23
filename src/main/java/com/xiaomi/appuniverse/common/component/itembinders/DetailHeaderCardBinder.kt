/*
 * Binds DetailHeaderCardComponent items purely through BaseNativeComponentBinder. No member is
 * overridden, so all binding and click handling come from that base.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.DetailHeaderCardComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class DetailHeaderCardBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<DetailHeaderCardComponent>(iNativeContext)
