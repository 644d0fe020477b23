/*
 * Copies the checks carried by a grant result onto a RefInfo. The style check becomes local
 * one-track params, while the activation, pass-back, delayed deep link, auto-load deep link and
 * channel checks become transmit params. A null result, a null check or a check with null data is
 * skipped. Because of that, refresh only adds keys and never clears ones set earlier.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DmGrantResult
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.NonNullMap

import java.util.HashMap

/**
 * Each block is independent, so any subset of checks may be present and each one writes only its
 * own keys.
 */
fun RefInfo.refresh(dmGrantResult: DmGrantResult?) {
    dmGrantResult?.run {
        styleInfoCheck?.let {
            val params = NonNullMap<String?, Any?>(HashMap())
            params["mns_code"] = it.dmBusinessInfo?.dmCode
            params["app_client_id"] = it.dmBusinessInfo?.appClientId
            params["detail_style"] = it.data?.detailStyle
            addLocalOneTrackParams(params)
        }

        promoteActivationCheck?.let {
            it.data?.run {
                addTransmitParam("promoteActivation", promoteActivation)
                addTransmitParam("promoteActivationImg", promoteActivationImg)
                addTransmitParam("promoteActivationTitle", promoteActivationTitle)
                addTransmitParam("autoPromoteActivation", autoPromoteActivation)
                addTransmitParam("autoActivationCountDown", autoActivationCountDown)
            }
        }

        passBackStatusCheck?.let {
            it.data?.run {
                addTransmitParam("passBackStatus",passBackStatus)
            }
        }

        delayDeepLinkCheck?.let {
            it.data?.run {
                addTransmitParam("supportDelayDeeplink", supportDelayDeepLink)
            }
        }

        autoLoadDeepLinkCheck?.let {
            it.data?.run {
                addTransmitParam("autoLoadDeepLink", autoLoadDeepLink)
            }
        }

        apkChannelMapCheck?.let {
            it.data?.run {
                // The same virtualChannel value goes to the local one-track key and to the
                // transmit key, so both stay in step.
                addLocalOneTrackParams("use_virtual_pkg", virtualChannel)
                addTransmitParam("virtualReferrerStatus", virtualChannel)
            }
        }
    }
}
