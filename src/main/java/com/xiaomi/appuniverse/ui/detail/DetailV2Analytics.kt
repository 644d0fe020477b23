/*
 * Builds detail-page analytics events and sends them through AnalyticsUtils.trackEvent. Each
 * public method starts from a parameter set and adds its own fields. That set is usually
 * AnalyticParams.commonParams(), or one the caller passes in. Most methods then hand off to
 * baseTrackEvent, which attaches the shared page and app fields and sends the event. Request
 * results and page views send directly instead. No state is kept between calls.
 */
package com.xiaomi.appuniverse.ui.detail

import android.app.Activity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import org.json.JSONObject

class DetailV2Analytics {

    companion object {

        private val TAG = "DetailV2Analytics"

        val ITEM_POS_TOP_BACK = "app_top_back" // 顶部区域 返回键
        val ITEM_POS_TOP_SEARCH = "app_top_search"
        val ITEM_POS_TOP_MENU = "app_top_menu"
        val ITEM_POS_TOP_MENU_FAVORITE = "app_top_menu_favorite"
        val ITEM_POS_TOP_MENU_SHARE = "app_top_menu_share"

        val PARAMS_REPORT = "reportParams"

        val PARAMS_DEEPLINK = "ext_deeplink"

        val ITEM_POS_SECURITY = "app_secure_infos"
        val ITEM_POS_COMPATIBILITY = "app_compatibility"

        val ITEM_POS_CATEGORY = "category_info"

        /**
         * Shared tail of most events. The caller's page and package fields are added only when a
         * context is given. Then come the app id, package name and position, and the detail's rId
         * and sid when present. The current OneTrackParams.expId is always added. Refs get a page
         * suffix, so refs "home" is sent as "home_detailV2Page".
         */
        private fun baseTrackEvent(actionType: String,
                                   srcRef: String,
                                   context: UIContext<*>?,
                                   pos: String?,
                                   detailV2AppInfo: AppDetailFragmentV2.DetailV2AppInfo?,
                                   appId: String?,
                                   packageName: String?,
                                   analyticParams: AnalyticParams) {
            context?.let {
                analyticParams.add("pageRef", context.pageRef)
                analyticParams.add("sourcePackage", context.sourcePackage)
                analyticParams.add("callerPackage", context.callingPackage)
            }

            appId?.let { analyticParams.add("appId", appId) }
            packageName?.let { analyticParams.add("packageName", packageName) }
            pos?.let { analyticParams.add("pos", pos) }

            detailV2AppInfo?.rId?.let { analyticParams.add("rId", it) }
            detailV2AppInfo?.sId?.let { analyticParams.add("sid", it) }
            analyticParams.add("exp_id", OneTrackParams.expId)
            detailV2AppInfo?.refs?.let {
                analyticParams.add("refs", "${it}_detailV2Page")
            }

            AnalyticsUtils.trackEvent(actionType, srcRef, analyticParams)
        }

        /**
         * Sends a "REQUEST" event whose ref tells the pre-detail request ("requestOfPreDetail")
         * apart from the full one ("requestOfDetail"). success and dealExAdDetail go in as ext
         * fields, not top-level ones.
         */
        fun trackDetailRequestResponse(isPreFragmentV2: Boolean,
                                       appId: String? = null,
                                       packageName: String? = null,
                                       success: Boolean,
                                       shouldDealExAdDetail: Boolean = false) {
            val analyticParams = AnalyticParams.commonParams()

            appId?.let { analyticParams.add("appId", appId) }
            packageName?.let { analyticParams.add("packageName", packageName) }
            analyticParams.addExt("success", success)
            analyticParams.addExt("dealExAdDetail", shouldDealExAdDetail)

            AnalyticsUtils.trackEvent(
                "REQUEST",
                if (isPreFragmentV2) "requestOfPreDetail" else "requestOfDetail",
                analyticParams
            )
        }

        /**
         * Fields are added in a fixed order: actionMode, the detail's ad and ex values, the page
         * tag, every top-level key of reportParams, and then the caller's extra params.
         * baseTrackEvent adds the shared fields after all of these.
         */
        fun trackDownloadButtonClickEvent(
                refFromFE: String,
                uiContext: UIContext<*>?,
                pos: String?,
                actionType: String,
                actionMode: String,
                tag: String?,
                appId: String?,
                packageName: String?,
                detailV2AppInfo: AppDetailFragmentV2.DetailV2AppInfo?,
                extraParams: AnalyticParams?,
        ) {
            val analyticsParams = AnalyticParams.commonParams().apply {
                add("actionMode", actionMode)
                detailV2AppInfo?.ad?.let { add("ad", it) }
                detailV2AppInfo?.ex?.let { add("ex", it) }
                tag?.let { add("pageTag", tag) }

                detailV2AppInfo?.reportParams?.let { params ->
                    try {
                        // A reportParams string that is not a JSON object is only logged at debug
                        // level, and the event still goes out without those keys.
                        val jsonObject = JSONObject(params)
                        for (key in jsonObject.keys()) {
                            add(key, jsonObject.opt(key))
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, e.message, e)
                    }
                }

                extraParams?.let {
                    addAll(extraParams)
                }
            }
            baseTrackEvent(actionType, refFromFE, uiContext, pos, detailV2AppInfo, appId, packageName, analyticsParams)
        }

        /**
         * Always sent as "CLICK" from "detailV2Page". The optional click type is an ext field.
         */
        fun trackItemClickEvent(uiContext: UIContext<*>?,
                                pos: String?,
                                apmClickType: String?,
                                detailV2AppInfo: AppDetailFragmentV2.DetailV2AppInfo?,
                                appId: String?,
                                packageName: String?,
                                extraParams: AnalyticParams? = null) {
            val analyticsParams = AnalyticParams.commonParams().apply {
                apmClickType?.let { addExt("clickType", apmClickType) }

                extraParams?.let {
                    addAll(extraParams)
                }
            }
            baseTrackEvent("CLICK", "detailV2Page", uiContext, pos, detailV2AppInfo, appId, packageName, analyticsParams)
        }

        /**
         * Item impression, sent as "VIEW" with only the common params plus the shared fields.
         */
        fun trackItemViewEvent(uiContext: UIContext<*>?,
                               pos: String?,
                               detailV2AppInfo: AppDetailFragmentV2.DetailV2AppInfo?,
                               appId: String?,
                               packageName: String?) {
            val analyticsParams = AnalyticParams.commonParams()
            baseTrackEvent("VIEW", "detailV2Page", uiContext, pos, detailV2AppInfo, appId, packageName, analyticsParams)
        }

        /**
         * Writes into and sends the caller's own params object. It skips baseTrackEvent, so rId,
         * sid and exp_id are never added here.
         */
        fun trackPvEvent(isRepeatPV: Boolean, uiContext: UIContext<*>?, refs: String?, appId: String?, packageName: String?, params: AnalyticParams) {
            params.add("repeatPV", isRepeatPV)
            uiContext?.let {
                params.add("pageRef", uiContext.pageRef)
                params.add("sourcePackage", uiContext.sourcePackage)
                params.add("callerPackage", uiContext.callingPackage)
                // A non-null uiContext must also be an Activity, or this cast throws
                // ClassCastException. The cast smart-casts uiContext, so the next line reads
                // intent directly. Both extras default to null when missing.
                params.add("landingPageType", ExtraParser.getStringFromIntent((uiContext as Activity).intent, "landingPageType", null))
                params.add("minicardType", ExtraParser.getStringFromIntent(uiContext.intent, "minicardType", null))
            }

            appId?.let { params.add("appId", appId) }
            packageName?.let { params.add("packageName", packageName) }

            refs?.let {
                params.add("refs", "${it}_detailV2Page")
            }

            AnalyticsUtils.trackEvent(
                "MARKET_STAT_PV",
                "detailV2Page",
                params
            )
        }

        /**
         * The ref and position come from refInfo, and the app id and package come from appInfo.
         * With no detail info, baseTrackEvent adds no rId, sid or refs. actionMode is written into
         * the caller's extraParams, which become the event's params.
         */
        fun trackSubscribeEventForNative(uiContext: UIContext<*>?,
                                         actionType: String,
                                         actionMode: String,
                                         appInfo: AppInfo,
                                         refInfo: RefInfo,
                                         extraParams: AnalyticParams
        ) {
            extraParams.add("actionMode", actionMode)

            baseTrackEvent(actionType, refInfo.ref, uiContext, refInfo.pos, null, appInfo.appId, appInfo.packageName, extraParams)
        }
    }
}
