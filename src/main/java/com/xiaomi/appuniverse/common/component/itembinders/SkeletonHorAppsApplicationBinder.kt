package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonHorAppsApplicationComponent
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 骨架屏 横向应用列表binder
 */
class SkeletonHorAppsApplicationBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SkeletonBinder<SkeletonHorAppsApplicationComponent?>(iNativeContext)
