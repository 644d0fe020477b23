package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonBean
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 骨架屏 item
 */
class SkeletonHorAppsGameItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SkeletonBeanBinder<SkeletonBean?>(iNativeContext)
