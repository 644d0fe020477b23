package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface

/**
 * @see IAnalyticInterface.getExposeEventItems
 */
interface ISimpleAnalyticInterface : IAnalyticInterface {
    /**
     * May be null when the view has no ref info.
     */
    fun getItemRefInfoInterface(): ItemRefInfoInterface?

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>?
}
