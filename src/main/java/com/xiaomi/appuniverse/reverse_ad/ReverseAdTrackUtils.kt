/*
 * Builds and sends "request" analytics events through OneTrackAnalyticUtils for the reverse-ad
 * deeplink flow: the deeplink open, the page launch, the wake-up service start, the web page
 * rendering timings and a deferred CTA record. Most events carry request_type
 * "reverse_ad_deeplink", a request_result string and a launch_type of "cold" or "hot". The open
 * and rendering events also add ad identity fields through addReverseAdUriInfo and the wake-up
 * source and trigger package read from ReverseAdWakeUpService. The CTA record takes two calls:
 * saveCtaTrackInfo stores the event as JSON in preferences, and a later trackCtaTrackInfo call
 * sends it and deletes it.
 */
package com.xiaomi.appuniverse.reverse_ad

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.reverse_ad.data.WebReverseAdTimeCostInfo
import com.xiaomi.appuniverse.reverse_ad.data.WebReverseAdUriInfo
import com.xiaomi.appuniverse.reverse_ad.data.manager.WebReverseAdDataManagerWrapper
import com.xiaomi.appuniverse.reverse_ad.wakeup.ReverseAdWakeUpService
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils

import java.util.HashMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class ReverseAdTrackUtils {

    companion object {
        private const val KEY_CTA_TRACK_INFO = "reverse_ad_cta_track_info"
        private const val TAG = "ReverseAdTrackUtils"

        /**
         * Returns a map with a single key, use_cache, for consume ads. For shopping ads or URI
         * info that is valid for neither type, it returns an empty map.
         */
        fun getReverseAdPageEventMap(
            reverseAdDataManager: WebReverseAdDataManagerWrapper?,
            adUriInfo: WebReverseAdUriInfo
        ): HashMap<String, Any> {
            val eventMap: HashMap<String, Any> = HashMap()
            if (adUriInfo.isConsumeValid()) {
                var isUseCache = false
                val consumeManager =
                    reverseAdDataManager?.consumeReverseAdDataManager
                if (consumeManager != null) {
                    val jsonObject = consumeManager.currentReverseAdContent
                    // A missing manager, missing content or missing dataSource field (which reads
                    // as 1) all leave isUseCache false, so use_cache is "true" only when
                    // dataSource is exactly 0.
                    jsonObject?.let {
                        // dataSource 0 means the content came from the local cache
                        if (it.optInt("dataSource", 1) == 0) {
                            isUseCache = true
                        }
                    }
                }
                // The flag is stored as the string "true" or "false", not as a Boolean.
                eventMap["use_cache"] = isUseCache.toString()
            } else if (adUriInfo.isShoppingValid) {
                // no page event fields for shopping ads yet
            }
            return eventMap
        }


        /**
         * Writes into the caller's map and overwrites any existing values under these keys. The
         * consume check runs first, so URI info that is valid for both types is tracked as a
         * consume ad. Null fields become "" because the map holds non-null values.
         */
        fun addReverseAdUriInfo(
            adUriInfo: WebReverseAdUriInfo,
            oneTrackParams: HashMap<String, Any>
        ) {
            oneTrackParams["reverse_ad_type"] = adUriInfo.reverseAdType ?: ""
            oneTrackParams["deeplink"] = adUriInfo.deepLink ?: ""
            if (adUriInfo.isConsumeValid()) {
                oneTrackParams["reverse_ad_id"] = adUriInfo.reverseAdId ?: ""
            } else if (adUriInfo.isShoppingValid) {
                // For shopping ads, reverse_ad_id holds the product id, not reverseAdId.
                oneTrackParams["reverse_ad_id"] = adUriInfo.productId ?: ""
                oneTrackParams["reverse_ad_shopping_config_id"] =
                    adUriInfo.configId ?: ""

                oneTrackParams["reverse_ad_shopping_masid"] =
                    adUriInfo.masid ?: ""
                oneTrackParams["reverse_ad_shopping_utm"] =
                    adUriInfo.utm ?: ""
            }
        }

        @JvmStatic
        fun trackOpenReverseAd(
            requestResult: String,
            isColdLaunch: Boolean,
            adUriInfo: WebReverseAdUriInfo,
            oneTrackParams: HashMap<String, Any>,
        ) {
            // The timestamp is read before the coroutine starts, so duration reflects the moment
            // of this call, not the moment the event is sent.
            val currentTimeMillis = MarketApp.sinceApplicationStart()
            // oneTrackParams is filled in on a background coroutine after this method has
            // returned, so the caller's map changes later.
            GlobalScope.launch {
                oneTrackParams["request_type"] = "reverse_ad_deeplink"
                oneTrackParams["request_result"] = requestResult
                oneTrackParams["launch_type"] = if (isColdLaunch) {
                    "cold"
                } else {
                    "hot"
                }
                // The wake-up source and trigger package are read when the coroutine runs, not
                // when trackOpenReverseAd is called.
                oneTrackParams["wakeup_source"] =
                    ReverseAdWakeUpService.wakeupSource
                oneTrackParams["wakeup_trigger_pkg"] =
                    ReverseAdWakeUpService.wakeupTriggerPkg
                oneTrackParams["duration"] = currentTimeMillis

                addReverseAdUriInfo(adUriInfo, oneTrackParams)
                OneTrackAnalyticUtils.trackEvent("request", oneTrackParams)
            }
        }

        /**
         * Unlike the open and rendering events, this event carries no ad fields and no wake-up
         * fields.
         */
        @JvmStatic
        fun trackPageLaunchEvent(isColdLaunch: Boolean) {
            GlobalScope.launch {
                val eventMap = HashMap<String, Any>()
                eventMap["request_type"] = "reverse_ad_deeplink"
                eventMap["request_result"] = "reverse_ad_page_launch"
                eventMap["launch_type"] = if (isColdLaunch) {
                    "cold"
                } else {
                    "hot"
                }
                OneTrackAnalyticUtils.trackEvent("request", eventMap)
            }
        }

        /**
         * The wake-up source and package come from the arguments here, not from
         * ReverseAdWakeUpService.
         */
        @JvmStatic
        fun trackWakeUpServiceEvent(isColdLaunch: Boolean, wakeUpSource: String, wakeupTriggerPkg: String) {
            GlobalScope.launch {
                val eventMap = HashMap<String, Any>()
                eventMap["request_type"] = "reverse_ad_deeplink"
                eventMap["request_result"] = "reverse_ad_service_wakeup"
                eventMap["wakeup_source"] = wakeUpSource
                eventMap["wakeup_trigger_pkg"] = wakeupTriggerPkg
                eventMap["launch_type"] = if (isColdLaunch) {
                    "cold"
                } else {
                    "hot"
                }
                OneTrackAnalyticUtils.trackEvent("request", eventMap)
            }
        }


        /**
         * Runs on the caller's thread, unlike the other senders, and writes all the timing fields
         * from durationInfo into the caller's map before sending.
         */
        @JvmStatic
        fun trackWebReverseAdRendering(
            requestResult: String,
            durationInfo: WebReverseAdTimeCostInfo,
            isColdLaunch: Boolean,
            adUriInfo: WebReverseAdUriInfo,
            oneTrackParams: HashMap<String, Any>
        ) {
            oneTrackParams["request_type"] = "reverse_ad_deeplink"
            oneTrackParams["request_result"] = requestResult
            oneTrackParams["launch_type"] = if (isColdLaunch) {
                "cold"
            } else {
                "hot"
            }
            oneTrackParams["cold_start_duration"] = durationInfo.coldStartDuration
            oneTrackParams["page_rendering_duration"] = durationInfo.pageRenderingDuration
            oneTrackParams["page_firstframe_visible_duration"] = durationInfo.pageFirstFrameVisibleDuration
            oneTrackParams["webview_inited_duration"] = durationInfo.webviewInitedDuration
            oneTrackParams["webview_call_data_duration"] = durationInfo.webviewCallDataDuration
            oneTrackParams["ad_content_data_duration"] = durationInfo.reverseAdContentDataDuration
            oneTrackParams["ad_ext_data_duration"] = durationInfo.reverseAdExtDataDuration
            oneTrackParams["reverse_ad_join_duration"] = durationInfo.joinActivityDuration
            // The generic duration key holds the H5 render time, while each other timing has its
            // own named key.
            oneTrackParams["duration"] = durationInfo.h5RenderDuration
            // callNativeData is sent as its string form.
            oneTrackParams["call_native_data"] = durationInfo.callNativeData.toString()

            oneTrackParams["wakeup_source"] = ReverseAdWakeUpService.wakeupSource
            oneTrackParams["wakeup_trigger_pkg"] = ReverseAdWakeUpService.wakeupTriggerPkg
            addReverseAdUriInfo(adUriInfo, oneTrackParams)
            OneTrackAnalyticUtils.trackEvent(
                "request",
                oneTrackParams
            )
        }


        /**
         * Stores the event instead of sending it. Each call overwrites the previous record, so
         * only the most recent one is kept until trackCtaTrackInfo sends it. Any exception is
         * logged and swallowed, which leaves the earlier stored value unchanged.
         */
        fun saveCtaTrackInfo(requestResult: String, isColdLaunch: Boolean, reverseAdId: String) {
            try {
                val eventMap = HashMap<String, Any>()
                eventMap["request_type"] = "reverse_ad_deeplink"
                eventMap["request_result"] = requestResult
                eventMap["launch_type"] = if (isColdLaunch) {
                    "cold"
                } else {
                    "hot"
                }
                eventMap["reverse_ad_id"] = reverseAdId
                // The write is synchronous, so the record is already in preferences when this
                // method returns.
                PrefUtils.setStringSync(KEY_CTA_TRACK_INFO, JSONObject(eventMap).toString())
            } catch (e: java.lang.Exception) {Log.e(TAG, "saveCtaTrackInfo error")
            }
        }

        fun trackCtaTrackInfo(){
            GlobalScope.launch {
                try{
                    // A missing key reads as "", which means there is nothing to send.
                    val ctaTrackJson = PrefUtils.getString(KEY_CTA_TRACK_INFO, "")
                    if (!ctaTrackJson.isNullOrEmpty()){
                        val eventMap = HashMap<String, Any>()
                        val json = JSONObject(ctaTrackJson)
                        // Copies every stored key back into a map. The values are whatever
                        // JSONObject parsed, here the strings that saveCtaTrackInfo wrote.
                        json.keys().forEach {
                            key -> eventMap[key] = json[key]
                        }
                        OneTrackAnalyticUtils.trackEvent(
                            "request",
                            eventMap
                        )
                        // The key is removed only after trackEvent returns. If parsing or tracking
                        // throws, the record stays in place and the next call tries it again.
                        PrefUtils.remove(KEY_CTA_TRACK_INFO)
                    }
                }catch (e: java.lang.Exception){Log.e(TAG, "saveCtaTrackInfo error")
                }
            }
        }
    }
}
