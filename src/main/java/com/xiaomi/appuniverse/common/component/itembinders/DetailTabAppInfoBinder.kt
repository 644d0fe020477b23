/*
 * Binds DetailTabAppInfoComponent items purely through BaseNativeComponentBinder. No member is
 * overridden, so all binding and click handling come from that base.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.DetailTabAppInfoComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class DetailTabAppInfoBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<DetailTabAppInfoComponent>(iNativeContext)
