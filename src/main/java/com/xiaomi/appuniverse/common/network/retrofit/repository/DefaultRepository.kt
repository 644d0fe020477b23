/*
 * Wraps each call on the inherited commonServiceApi in BaseRepository's doApiRequest and returns
 * the resulting RxJava Single to the caller. Every method forwards its arguments to the matching
 * commonServiceApi method unchanged and adds nothing of its own. Most methods use the one-argument
 * form of doApiRequest. getAppBundleInfo and getHomeVideo also pass a flag, and getAppBundleInfo
 * passes a subscribe callback. The constructor's ParamConfig goes straight to BaseRepository,
 * which owns whatever state the requests share.
 */
package com.xiaomi.appuniverse.common.network.retrofit.repository

import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfo
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.ParamConfig
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppBundleInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HotWordBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SubscribeResult
import io.reactivex.Single
import org.json.JSONObject

class DefaultRepository @JvmOverloads constructor(defaultParamConfig: ParamConfig = ParamConfig()) :
    BaseRepository(defaultParamConfig) {
    fun getAppDetail(
        appId: String,
        apiVersion: String,
        downloadChannel: String?,
        ref: String,
        refPosition: String,
        refExtraParams: Map<String, String>,
        voiceAssistVersion: String
    ): Single<AppDetail> {
        // downloadChannel stays nullable all the way through, so a null here reaches
        // commonServiceApi.getAppDetail as null.
        return doApiRequest(
            commonServiceApi.getAppDetail(
                appId,
                apiVersion,
                downloadChannel,
                ref,
                refPosition,
                refExtraParams,
                voiceAssistVersion
            )
        )
    }

    fun getAppBundleInfo(
        url: String,
        params: Map<String, String>,
        doOnSubscribeAction: Function0<Unit>
    ): Single<AppBundleInfo> {
        // getHomeVideo fills this second slot with its isNeedThrottleFirstSchedule argument. Here
        // it is fixed to false, and doOnSubscribeAction is handed on as the third argument.
        return doApiRequest(
            commonServiceApi.getAppBundleInfo(url, params),
            false,
            doOnSubscribeAction
        )
    }

    fun getAppVideoInfo(url: String, params: Map<String, String>): Single<AppVideoInfo> {
        return doApiRequest(commonServiceApi.getAppVideoInfo(url, params))
    }

    fun getHotWordInfo(url: String, params: Map<String, String>): Single<HotWordBean> {
        return doApiRequest(commonServiceApi.getHotWordInfo(url, params))
    }

    fun getAppDetailBasicInfo(appId: String, params: Map<String, String>): Single<AppDetailV3> {
        return doApiRequest(commonServiceApi.getAppDetailBasicInfo(appId, params))
    }

    //预约游戏曝光
    fun exposureGameSubscribeTab(appIdsStr: String): Single<JSONObject> {
        return doApiRequest(commonServiceApi.exposureGameSubscribeTab(appIdsStr))
    }

    //删除下载记录
    fun deleteDownloadRecord(appId: String): Single<JSONObject> {
        return doApiRequest(commonServiceApi.deleteDownloadRecord(appId))
    }

    /**
     * The default of true means a bare getHomeVideo() call passes true to doApiRequest explicitly.
     */
    fun getHomeVideo(isNeedThrottleFirstSchedule: Boolean = true): Single<JSONObject> {
        return doApiRequest(commonServiceApi.getHomeVideo(), isNeedThrottleFirstSchedule)
    }

    /**
     * subscribeApp and unsubscribeApp take identical parameters and forward them in the same
     * order. Only the commonServiceApi method they call differs.
     */
    fun subscribeApp(
        packageName: String, ref: String, refs: String, refPosition: String, refExtraParams: Map<String, String>
    ): Single<SubscribeResult> {
        return doApiRequest(
            commonServiceApi.subscribeApp(
                packageName, ref, refs, refPosition, refExtraParams
            )
        )
    }

    fun unsubscribeApp(
        packageName: String, ref: String, refs: String, refPosition: String, refExtraParams: Map<String, String>
    ): Single<SubscribeResult> {
        return doApiRequest(
            commonServiceApi.unsubscribeApp(
                packageName, ref, refs, refPosition, refExtraParams
            )
        )
    }
}
