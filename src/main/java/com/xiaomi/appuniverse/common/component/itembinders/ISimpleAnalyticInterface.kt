/*
 * Gives views a default exposure implementation.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils

/**
 * @see IAnalyticInterface.getExposeEventItems
 */
interface ISimpleAnalyticInterface : IAnalyticInterface {
    fun getItemRefInfoInterface(): ItemRefInfoInterface?

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // A view that is not fully visible, or that has no ref info, yields null. Otherwise the
        // result holds the single expose param built from the ref info, or is empty if none is
        // built.
        if (!isCompleteVisible) {
            return null
        }
        val refInfo = getItemRefInfoInterface()?.itemRefInfo ?: return null
        val exposeEvents = ArrayList<AnalyticParams>()
        NativeAnalyticUtils.createItemParams(refInfo, isExpose = true)
            ?.let { exposeEvents.add(it) }
        return exposeEvents
    }
}
