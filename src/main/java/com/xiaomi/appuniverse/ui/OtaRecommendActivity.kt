/*
 * Hosts the OTA recommendation list in a proxy activity through the wrapper created in
 * onCreateWrapper, and forwards front-end data changes to it. Each finish starts a
 * ProvisionCompleteThread on a new thread before the normal finish.
 */
package com.xiaomi.appuniverse.ui

import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.receiver.ProvisionCompleteReceiver
import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity

@PageSettings(needCheckUpdate = false, pageTag = "OtaRecommend")
class OtaRecommendActivity : ProxyActivity() {

    override fun onCreateWrapper(): BaseProxyActivityWrapper {
        return OtaRecommendationListWrapper(this)
    }

    override fun needTrackPageStart() = true

    override fun finish() {
        val provisionCompleteThread = Thread(ProvisionCompleteReceiver.ProvisionCompleteThread())
        provisionCompleteThread.start()
        super.finish()
    }

    override fun onCreateDefaultBackConfig() = null

    /**
     * Forwards the JSON to the wrapper after the base handling, so it can update which apps are
     * selected.
     */
    override fun notifyDataChangeFromFe(jsonStr: String?) {
        super.notifyDataChangeFromFe(jsonStr)
        (getWrapper<OtaRecommendationListWrapper>() as OtaRecommendationListWrapper).notifyAppsSelectState(jsonStr)
    }
}
