package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.NativeAppsUpdateComponent
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 原生的应用更新卡片
 */
class NativeAppsUpdateBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<NativeAppsUpdateComponent>(iNativeContext) {

}
