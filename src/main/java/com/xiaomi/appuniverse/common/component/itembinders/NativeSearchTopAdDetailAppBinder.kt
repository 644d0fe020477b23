/*
 * Top-ad binder for detail-style app rows; binding, helper handoff and exposure tracking are
 * inherited unchanged.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class NativeSearchTopAdDetailAppBinder (iNativeContext: INativeFragmentContext<BaseFragment>) :
    NativeSearchTopAdBinder(iNativeContext) {

}
