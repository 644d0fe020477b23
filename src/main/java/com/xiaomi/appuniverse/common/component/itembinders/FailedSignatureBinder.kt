/*
 * Binds FailedSignatureComponent items purely through BaseNativeComponentBinder. No member is
 * overridden, so all binding and click handling come from that base.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.FailedSignatureComponent
import com.xiaomi.appuniverse.ui.BaseFragment

class FailedSignatureBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<FailedSignatureComponent>(iNativeContext)
