/*
 * Evaluates A/B-test experiments for the app detail page and applies their parameters to the
 * server's detail data. getDetailExpInfo builds a condition map from the launching intent, the
 * caller package and installed version codes, and matches it through ABTestManager. It parses the
 * first "clientGrantAbTestConfig" parameter from JSON into an ExpDetail and registers its expId
 * with OneTrackParams. The skeleton check and tryMergeDmGrantResultWithExpInfo both read an
 * ExpDetail from the intent extra "detailExpInfo", so without that extra they see null. The
 * top-level mergeFrom and mergeTo extensions copy each non-null experiment value over the matching
 * grant-check, app-info and UI-config fields, changing the detail object in place.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import android.text.TextUtils

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.ABTestManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AutoDownloadCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AutoSubscribeCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DownloadCheckData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PassBackStatusCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PassBackStatusData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PromoteActivationCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PromoteActivationData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.StyleInfoCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SubscribeCheckData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.UiConfig

class AppDetailABTest {

    companion object {

        const val TAG = "AppDetailABTest"

        const val DM_SDK_EXP_CHECK_SUCCESS = 0

        const val DM_SDK_EXP_CHECK_SUCCESS_MSG = "Success"

        /**
         * These values are compared with ExpDetail.detailDeferExitType; isInSkeletonExperiment
         * accepts 1 and 3.
         */
        private const val EXIT_TYPE_SKELETON = 1
        private const val EXIT_TYPE_TOAST = 2
        private const val EXIT_TYPE_SKELETON_AND_TOAST = 3

        /**
         * 官网外链详情页的骨架屏实验是否开启
         */
        fun isInSkeletonExperiment(activity: BaseActivity): Boolean {
            val intent = activity.intent
            val detailExpInfo = intent.getParcelableExtra<ExpDetail>("detailExpInfo")
            // Both conditions must hold: the launch supports direct mail with detailStyle 1 and a
            // V3 or V4 layout, and the defer exit type is 1 or 3. A missing extra gives false.
            val isExp =
                if (isDirectMailAndNativeFullScreen(activity, detailExpInfo)) {
                    (detailExpInfo?.detailDeferExitType == EXIT_TYPE_SKELETON) || (detailExpInfo?.detailDeferExitType == EXIT_TYPE_SKELETON_AND_TOAST)
                } else {
                    false
                }
            Log.i(TAG, "isInSkeletonExperiment:$isExp detailDeferExitType:${detailExpInfo?.detailDeferExitType}")
            return isExp
        }

        /**
         * 官网外链详情页的退出Toast实验是否开启
         */
        fun isInToastExperiment(activity: BaseActivity): Boolean {
            val intent = activity.intent
            val detailStyle = ExtraParser.getIntFromIntent(intent, "detailStyle", 0)
            val expStyle = ClientConfig.get().directDetailExitToastStyle
            // The config is a comma-separated list matched by exact string. For example, "1,3"
            // with detailStyle 3 gives true, a missing extra defaults to 0, and an entry written "
            // 3" with a space would not match.
            val isExpStyle = expStyle.split(",").contains(detailStyle.toString())
            return isExpStyle && DirectMailUtil.supportDirectMail(activity.intent, activity.isFromExternal)
        }

        private fun isDirectMailAndNativeFullScreen(activity: BaseActivity, detailExpInfo: ExpDetail?): Boolean {
            return if (DirectMailUtil.supportDirectMail(activity.intent, activity.isFromExternal)) {
                // Once detailStyle == 1 has passed, detailExpInfo is known to be non-null, so
                // layoutType is read directly.
                detailExpInfo?.detailStyle == 1
                        && (DetailType.getDetailType(detailExpInfo.layoutType) == DetailType.V3 || DetailType.getDetailType(detailExpInfo.layoutType) == DetailType.V4)
            } else {
                false
            }
        }

        /**
         * 获取详情页实验配置信息
         */
        fun getDetailExpInfo(intent: Intent, detailStyle: Int, callingPackage: String): ExpDetail? {
            var detailExpInfo: ExpDetail? = null

            // 添加实验参数
            val map: MutableMap<String, String> = NonNullMap(HashMap())
            val dmCode = ExtraParser.getStringFromIntent(intent, "dmCode")
            // An empty or absent dmCode falls back to the appClientId extra, so launches that send
            // only appClientId still fill the dmCode condition.
            val effectiveDmCode = if (TextUtils.isEmpty(dmCode)) ExtraParser.getStringFromIntent(intent, "appClientId") else dmCode
            val targetAppPkgName = ExtraParser.getStringFromIntent(intent, "id")

            // 调用端包名、详情样式、官网目标应用包名
            map["callerPackage"] = callingPackage
            map["detailStyle"] = detailStyle.toString()
            map["dmCode"] = effectiveDmCode
            map["targetPackageName"] = targetAppPkgName

            // Version codes go into the map as strings next to the launch values, so they are part
            // of the experiment match too.
            map["marketVersionCode"] = Client.getMarketVersion().toString()
            map["gameCenterVersionCode"] = PkgUtils.getVersionCodeFromMemoryOrPMS("com.xiaomi.gamecenter.sdk.service").toString()

            detailExpInfo = getDetailExpInfo(map)
            //添加实验信息，不要修改！！！
            detailExpInfo?.let {
                // The experiment id is registered for analytics only when present; the parsed
                // object is returned either way.
                if (it.expId != null) {
                    val expId = it.expId?.toInt()
                    OneTrackParams.addUseExpId(expId.toString())
                }
            }

            return detailExpInfo
        }

        /**
         * 根据条件匹配实验并解析实验参数
         */
        private fun getDetailExpInfo(detailExpConditions: Map<String, String>): ExpDetail? {
            var expDetail: ExpDetail? = null
            Log.i(TAG, "conditions: $detailExpConditions")
            val info = ABTestManager.getExperimentInfo(detailExpConditions)
            // Scans experiments in map order and returns at the first "clientGrantAbTestConfig"
            // key, even when its JSON fails to parse and gives null, so later experiments are not
            // tried. The matched experiment's expId is copied onto the result.
            info?.values?.forEach { expInfo ->
                expInfo.params.forEach { (key, value) ->
                    if ("clientGrantAbTestConfig" == key) {
                        expDetail = parseExpData(value)
                        Log.i(TAG, "expData: $expDetail")
                        expDetail?.apply {
                            expId = expInfo.expId
                        }
                        return expDetail
                    }
                }
            }
            Log.i(TAG, "no experimentInfo match!!")
            return expDetail
        }

        private fun parseExpData(objStr: String): ExpDetail? {
            var expDetail: ExpDetail? = null
            try {
                // A new Moshi adapter is built on each call; any exception during parsing is
                // logged and becomes a null result.
                val jsonAdapter = Moshi.Builder().build().adapter(ExpDetail::class.java)
                expDetail = jsonAdapter.fromJson(objStr)
            } catch (e: Exception) {
                Log.e(TAG, "parse experiment data failed!!")
            }
            return expDetail
        }

        fun tryMergeDmGrantResultWithExpInfo(
            detailV3: AppDetailV3,
            fromExternal: Boolean,
            intent: Intent
        ) {
            // Merging needs three things: the DM experiment switch is on, the launch is external,
            // and the server's styleInfoCheck code equals DM_SDK_EXP_CHECK_SUCCESS (0). A null
            // grant result or check gives a null code, which skips the merge.
            if (isDmSDKExperimentEnable() && fromExternal) {
                val dmCheckCode = detailV3.dmGrantResult?.styleInfoCheck?.checkCode
                if (dmCheckCode == DM_SDK_EXP_CHECK_SUCCESS) {
                    intent.getParcelableExtra<ExpDetail?>("detailExpInfo")?.also { detailExpInfo ->
                        detailExpInfo.mergeTo(detailV3)
                    }
                }
            }
        }

        fun isDmSDKExperimentEnable(): Boolean {
            // Requires the client config flag to be set and the debug switch
            // MarketUtils.DEBUG_CLOSE_DM_SDK_EXP to be off.
            return ClientConfig.get().enableDmExperiment && !MarketUtils.DEBUG_CLOSE_DM_SDK_EXP
        }
    }
}

// AB test data processing
fun AppInfoV3.mergeFrom(expInfo: ExpDetail) {
    // Only non-null experiment values overwrite the app info; null values leave the server's
    // values in place.
    expInfo.bannerPic?.let { this.bannerPic = it }
    expInfo.videoUrl?.let { this.videoUrl = it }
}

fun ExpDetail.mergeTo(appDetail: AppDetailV3) {
    // Every merge, including the appInfo and top-level ones, sits inside apply on dmGrantResult,
    // so a detail without a grant result is left untouched. Each check that is present is merged
    // on its own.
    appDetail.dmGrantResult?.apply {
        styleInfoCheck?.mergeFrom(this@mergeTo)
        autoDownloadCheck?.mergeFrom(this@mergeTo)
        autoSubscribeCheck?.mergeFrom(this@mergeTo)
        promoteActivationCheck?.mergeFrom(this@mergeTo)
        passBackStatusCheck?.mergeFrom(this@mergeTo)
        appDetail.appInfo?.mergeFrom(this@mergeTo)
        appDetail.mergeFrom(this@mergeTo)
    }
}

fun StyleInfoCheck.mergeFrom(expInfo: ExpDetail) {
    // Each non-null field overwrites the same field of data; when data itself is null, these
    // writes are skipped.
    expInfo.showVideo?.let {
        this.data?.showVideo = it
    }
    expInfo.showBanner?.let {
        this.data?.showBanner = it
    }
    expInfo.showComment?.let {
        this.data?.showComment = it
    }
    expInfo.showMultiBtn?.let {
        this.data?.showMultiBtn = it
    }
    expInfo.showSecurity?.let {
        this.data?.showSecurity = it
    }
    expInfo.topMargin?.let {
        this.data?.topMargin = it
    }
    expInfo.url?.let {
        this.data?.url = it
    }
    expInfo.detailStyle?.let {
        this.data?.detailStyle = it
    }
    expInfo.layoutType?.let {
        this.data?.layoutType = it
    }
    expInfo.installByPI?.let {
        this.data?.installByPI = it
    }
    expInfo.needAdjustLayout?.let {
        this.data?.needAdjustLayout = it
    }
    expInfo.showRecommend?.let {
        this.data?.showRecommend = it
    }
}

fun AutoDownloadCheck.mergeFrom(expInfo: ExpDetail) {
    expInfo.autoDownload?.let {
        val download = it
        // A present autoDownload value turns the check into a success with code 0 and message
        // "Success", carrying that value and replacing whatever data the server sent. The next
        // three functions follow the same pattern for their own fields.
        this.checkCode = 0
        this.checkMessage = "Success"
        this.data = DownloadCheckData(download)
    }
}

fun AutoSubscribeCheck.mergeFrom(expInfo: ExpDetail) {
    expInfo.autoSubscribe?.let {
        val subscribe = it
        this.checkCode = 0
        this.checkMessage = "Success"
        this.data = SubscribeCheckData(subscribe)
    }
}

fun PromoteActivationCheck.mergeFrom(expInfo: ExpDetail) {
    expInfo.promoteActivation?.let {
        val activation = it
        this.checkCode = 0
        this.checkMessage = "Success"
        this.data = PromoteActivationData(activation)
    }
}

fun PassBackStatusCheck.mergeFrom(expInfo: ExpDetail) {
    expInfo.passBackStatus?.let {
        val backStatus = it
        this.checkCode = 0
        this.checkMessage = "Success"
        this.data = PassBackStatusData(backStatus)
    }
}

fun AppDetailV3.mergeFrom(expInfo: ExpDetail) {
    // A fresh UiConfig is built each time, so fields the experiment does not set keep UiConfig's
    // defaults, not any earlier jump config values.
    val uiConfig = UiConfig()
    expInfo.jumpShowRecommend?.let { uiConfig.showRecommend = it }
    expInfo.jumpUrl?.let { uiConfig.url = it }
    expInfo.jumpDetailStyle?.let { uiConfig.detailStyle = it }
    // The jump config is only attached when a layout type is given
    expInfo.jumpLayoutType?.let {
        uiConfig.layoutType = it
        this.jumpDetailUiConfig = uiConfig
    }
    // hitABTest is set on every merge, whether or not any jump field was present.
    this.hitABTest = true
}
