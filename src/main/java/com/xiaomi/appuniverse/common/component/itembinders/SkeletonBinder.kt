package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonHorAppsApplicationComponent
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 骨架屏binder基类，骨架屏没有曝光数据，所以曝光方法返回null
 */
abstract class SkeletonBinder<T>(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<SkeletonHorAppsApplicationComponent>(iNativeContext) {
    /**
     * The bound type is fixed to SkeletonHorAppsApplicationComponent whatever T is, so all
     * subclasses share this null exposure.
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        return null
    }
}
