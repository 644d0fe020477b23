package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonHorAppsGameComponent
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 骨架屏 rate and review样式binder
 */
class SkeletonRatingsAndReviewsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SkeletonBinder<SkeletonHorAppsGameComponent?>(iNativeContext)
