package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonBean
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 骨架屏 item
 */
class SkeletonHorAppsApplicationItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SkeletonBeanBinder<SkeletonBean?>(iNativeContext)
