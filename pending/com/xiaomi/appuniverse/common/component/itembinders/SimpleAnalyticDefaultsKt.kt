package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils

/**
 * Returns null when children aren't exposed or there is no ref info. Otherwise it returns at most
 * one item, and the list is empty if no params are created.
 */
fun ISimpleAnalyticInterface.getExposeEventItems(exposeHasChild: Boolean): MutableList<AnalyticParams>? {
    if (!exposeHasChild) {
        return null
    }
    val refInfo = this.itemRefInfoInterface?.itemRefInfo ?: return null
    val exposeEvents = ArrayList<AnalyticParams>()
    NativeAnalyticUtils.createItemParams(refInfo, isExpose = true)
        ?.let { exposeEvents.add(it) }
    return exposeEvents
}
