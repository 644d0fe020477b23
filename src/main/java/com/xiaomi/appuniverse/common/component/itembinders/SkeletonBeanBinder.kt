/*
 * Base class for skeleton placeholder item binders; the bound type is SkeletonBean whatever T is.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonBean
import com.xiaomi.appuniverse.ui.BaseFragment

abstract class SkeletonBeanBinder<T>(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBeanBinder<SkeletonBean>(iNativeContext) {
    /**
     * Placeholders report no exposure, so this returns null for any position.
     */
    override fun getExposeEventItems(position: Int): List<AnalyticParams>? {
        return null
    }
}
