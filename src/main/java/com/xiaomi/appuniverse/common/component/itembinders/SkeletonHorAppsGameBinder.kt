package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonHorAppsGameComponent
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 骨架屏 横向游戏列表binder
 */
class SkeletonHorAppsGameBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SkeletonBinder<SkeletonHorAppsGameComponent?>(iNativeContext)
