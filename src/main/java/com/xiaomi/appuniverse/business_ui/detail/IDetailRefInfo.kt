/*
 * Fills the detail page's RefInfo with attribution and OneTrack analytics data.
 * createRefInfoOfPage builds the RefInfo from fragment arguments, initRefInfo merges the loaded
 * detail's tracking parameters into it, and the refreshRefInfo overloads add ids, report params,
 * ad data and transmit params. Each path branches on whether the page was opened from outside the
 * app: external launches keep the incoming download ref, internal ones use FromDataManager's
 * current ref pair. State is shared through the page's RefInfo and OneTrackParams.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.TypeSafeBundle
import org.json.JSONObject

interface IDetailRefInfo {
    object DetailMessage {
        const val MAIN = "main"
    }

    object DetailClassification {
        const val NORMAL = "normal"
        const val PERSONALIZE = "personalize"
        const val IMMERSION = "immersion"
    }

    /**
     * Builds two parameter sets on the page RefInfo: a local map holding page title, message,
     * classification and from_pos, and a source JSONObject that merges the detail's base source
     * params with ref data chosen by launch origin.
     */
    fun initRefInfo(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: IAppDetail) {
        // The experiment id is always registered in OneTrackParams, but the launch source type
        // only for external launches.
        appDetail.expId?.let { expId ->
            OneTrackParams.addUseExpId(expId)
        }
        val fromExternal = iNativeContext.uiContext.isFromExternal
        if (fromExternal) {
            appDetail.launchSourceType?.let { type ->
                OneTrackParams.setLaunchSourceType(type)
            }
        }

        val refInfo = iNativeContext.pageRefInfo
        // Only a cached V3 detail adds its top-level reportParams here; refreshRefInfo adds
        // appInfo.reportParams instead.
        if (appDetail is AppDetailV3) {
            if (appDetail.fromCache) {
                refInfo.addReportParams(appDetail.reportParams)
            }
        }
        val oneTrackPageTitle = iNativeContext.uiContext.oneTrackPageTitle
        val curFromData = FromDataManager.getCurFromData()

        val localOneTrackParams = NonNullMap<String, Any?>(HashMap())
        localOneTrackParams["page_title"] = oneTrackPageTitle
        localOneTrackParams["detail_message"] = DetailMessage.MAIN
        localOneTrackParams["detail_classification"] = appDetail.detailClassification
        localOneTrackParams["from_pos"] = refInfo.fromPos
        refInfo.addLocalOneTrackParams(localOneTrackParams)

        // Starts from the RefInfo's existing source params, or from an empty object when there are
        // none.
        var originOneTrackParams = refInfo.sourceOneTrackParams
        if (originOneTrackParams == null) {
            originOneTrackParams = JSONObject()
        }
        val oneTrackParams = appDetail.baseSourceOneTrackParams
        if (oneTrackParams != null) {
            // Existing keys win: origin {a:1} merged with base {a:2, b:3} gives {a:1, b:3}.
            for ((key, value) in oneTrackParams) {
                if (!originOneTrackParams.has(key)) {
                    originOneTrackParams.put(key, value)
                }
            }
        }
        // External launches report the incoming download ref as oneTrackRef; internal ones take
        // ref and sub-ref from the current from-data pair.
        if (fromExternal) {
            originOneTrackParams.put("oneTrackRef", refInfo.downloadRef)
            val extFromRefInfo = refInfo.extFromRefInfo
            if (extFromRefInfo != null) {
                originOneTrackParams.put("ext", extFromRefInfo)
            }

        } else {
            originOneTrackParams.put("oneTrackRef", curFromData.first)
            originOneTrackParams.put("oneTrackSubRef", curFromData.second)
        }
        // optString yields an empty string for a missing key, so the chain is only extended when
        // one exists; for example, home-search with ref detail becomes home-search-detail.
        val oneTrackRefs = originOneTrackParams.optString("oneTrackRefs")
        if (!oneTrackRefs.isNullOrEmpty()) {
            val oneTrackRef = iNativeContext.oneTrackRef
            originOneTrackParams.put("oneTrackRefs", "${oneTrackRefs}-${oneTrackRef}")
        }
        originOneTrackParams.put("page_title", oneTrackPageTitle)
        if (!fromExternal) {
            originOneTrackParams.put("from_ref", curFromData.first)
            originOneTrackParams.put("oneTrackSubRef", curFromData.second)
        }
        // Both keys are dropped even when the base params supplied them.
        originOneTrackParams.remove("mns_code")
        originOneTrackParams.remove("detail_classification")
        refInfo.addSourceOneTrackParams(originOneTrackParams)
    }


    /**
     * optString returns an empty string for missing keys, so each adder receives an empty value
     * rather than null.
     */
    fun refreshRefInfo(iNativeContext: INativeFragmentContext<BaseFragment>, extraParamsObj: JSONObject) {
        val refInfo = iNativeContext.pageRefInfo
        refInfo.addRId(extraParamsObj.optString("rId"))
        refInfo.addSId(extraParamsObj.optString("sid"))
        refInfo.addAd(extraParamsObj.optString("ad"))
        refInfo.addAdEx(extraParamsObj.optString("ex"))
    }

    /**
     * Repeats initRefInfo's experiment and launch-source registration, then adds report params, ad
     * data and transmit params according to the detail type.
     */
    fun refreshRefInfo(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: IAppDetail) {
        appDetail.expId?.let { expId ->
            OneTrackParams.addUseExpId(expId)
        }
        val fromExternal = iNativeContext.uiContext.isFromExternal
        if (fromExternal) {
            appDetail.launchSourceType?.let { type ->
                OneTrackParams.setLaunchSourceType(type)
            }
        }

        val reportParams = when (appDetail) {
            is AppDetailV3 -> appDetail.appInfo?.reportParams
            is AppDetail -> appDetail.appInfo?.reportParams
            else -> null
        }

        val oparationIconConfig = when (appDetail) {
            is AppDetailV3 -> appDetail.appInfo?.operateIconConfig
            else -> null
        }

        val refInfo = iNativeContext.pageRefInfo
        oparationIconConfig?.let { ic ->
            refInfo.addOperateIconConfig(ic)
        }
        // An empty sId is replaced with the literal text null.
        if (TextUtils.isEmpty(refInfo.sId)) {
            refInfo.addSId("null")
        }
        reportParams?.let { rp ->
            refInfo.addReportParams(rp)
        }
        // Internal ads get further fields from AppDetailUtils using the app info.
        if (appDetail is AppDetailV3 && appDetail.isInternalAd()) {
            appDetail.appInfo?.let { appInfo ->
                AppDetailUtils.refreshRefInfo(refInfo, appInfo)
            }
        }


        // ad_id is recorded only for external launches, and only V3 details also set
        // directPostVersion.
        if (fromExternal) {
            if (appDetail is AppDetailV3) {
                refInfo.addLocalOneTrackParams("ad_id", appDetail.appInfo?.adId)
                refInfo.addTransmitParam("directPostVersion", "direct_post_version_v2")
            }
            if (appDetail is AppDetail) {
                refInfo.addLocalOneTrackParams("ad_id", appDetail.appInfo?.adId)
            }
        }

        if (appDetail is AppDetailV3) {
            refInfo.refresh(appDetail.dmGrantResult)
            refInfo.addTransmitParam("thumbnail", appDetail.thumbnail)
        }

        // Open type becomes manual only for an external V3 launch whose detail supports
        // auto-loading a deep link and whose RefInfo already holds one.
        if (appDetail is AppDetailV3 && fromExternal
            && appDetail.supportAutoLoadDeepLink() && !TextUtils.isEmpty(refInfo.autoDeeplink)
        ) {
            refInfo.addOpenType("manual")
        }

    }


    /**
     * Requires a RefInfo parcelable under refInfo and, when there is no activity, an Intent under
     * intent; if either is missing, the non-null assertion throws.
     */
    fun createRefInfoOfPage(iNativeContext: INativeFragmentContext<BaseFragment>, arguments: TypeSafeBundle): RefInfo {
        val fromExternal = iNativeContext.uiContext.isFromExternal
        val activity: BaseActivity? = iNativeContext.uiContext.context()

        val intent: Intent = activity?.intent ?: arguments.getParcelable("intent")!!
        val apkChannel: String? = ExtraParser.getApkChannelFromIntent(intent)

        val savedRefInfo = arguments.getParcelable<RefInfo>("refInfo")!!
        // The incoming ref is copied to downloadRef before internal pages replace ref with
        // detailV2Page.
        savedRefInfo.setDownloadRef(savedRefInfo.ref)
        if (!fromExternal) {
            savedRefInfo.setRef("detailV2Page")
        }

        // Extra params record the install button position, cold-start timing and the APK channel
        // read from the intent.
        savedRefInfo.addExtraParam("pos", "detailInstallBtn")
        savedRefInfo.addExtraParam(
            "ext_apm_isColdStart",
            iNativeContext.uiContext.isColdStart
        )
        savedRefInfo.addExtraParam("ext_apm_timeSinceColdStart", MarketApp.sinceMainProcessStart())
        savedRefInfo.addExtraParam("ext_apkChannel", apkChannel)
        savedRefInfo.removeExtraParam("reportParams")
        return savedRefInfo
    }

}
