/*
 * Lets another app hand over a deeplink so that the basic detail data for the app it points to is
 * fetched and cached before that app's detail page opens. Binding works only when network use is
 * allowed, the intent carries the preload action and the client config enables basic-info preload.
 * Each preloadAppDetail call builds a cache key from the caller's package and the deeplink. It
 * parses the deeplink into an app id, a package name and ref info, then fetches on an IO thread
 * and stores the JSON result back on Main. fetchingKeyList stops a second fetch for the same key
 * until the first one finishes.
 */
package com.xiaomi.appuniverse.service

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.IPreloadAppDetailService
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.IDetailComponentRefInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.DetailRequestParamsUtil
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.preloadappdetail.PreloadAppDetailCacheManager

import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PreloadAppDetailService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        if (!UserAgreement.allowConnectNetwork()) {
            return null
        }
        // A null intent gives a null action, so the action check fails and nothing is bound.
        return if (ACTION_PRELOAD_APP_DETAIL == intent?.action && ClientConfig.get().enablePreloadBasicInfo) {
            PreloadAppDetailServiceImpl()
        } else {
            null
        }
    }

    /**
     * One binder object serves every call made through a binding, so the fields below hold only
     * the values from the most recent preloadAppDetail call.
     */
    private class PreloadAppDetailServiceImpl : IPreloadAppDetailService.Stub(), IDetailComponentRefInfo {
        private var pkgName: String? = null
        var appId: String? = null
        private lateinit var callingPackage: String
        private var deeplink: String? = null
        /**
         * Keys of fetches still in flight. Keys are added inside the synchronized binder call but
         * removed from a Main-thread coroutine, so the list needs its own thread safety.
         */
        var fetchingKeyList = CopyOnWriteArrayList<String>()
        private lateinit var refInfo: RefInfo

        /**
         * Synchronized makes the contains-then-add check on fetchingKeyList and the writes to the
         * shared fields run as one step for each call.
         */
        @Synchronized
        override fun preloadAppDetail(deeplink: String?) {
            if (deeplink == null) {
                return
            }

            this.deeplink = deeplink

            callingPackage = MarketUtils.getCallerPackageName()
            // The caller's package is part of the key, so the same deeplink sent by two different
            // apps gives two separate fetches and cache entries.
            val preloadCacheKey =
                PreloadAppDetailCacheManager.getCacheKey(callingPackage, deeplink)
            if (preloadCacheKey == null) {
                Log.i(TAG, "generate cache key failed, return")
                return
            }
            if (fetchingKeyList.contains(preloadCacheKey)) {
                Log.i(TAG, "same app detail fetching, return")
                return
            }
            fetchingKeyList.add(preloadCacheKey)

            val intent = Intent()
            intent.data = Uri.parse(deeplink)
            intent.putExtra("external", true)

            initParams(intent)
            fetchBasicInfoData(intent, preloadCacheKey)
        }

        private fun initParams(intent: Intent) {
            val bundle = ExtraParser.parseOpenAndDownloadIntent(intent)
            appId = bundle.getString("appId")
            // A null or empty appId becomes "0", so the requestAppId!! in fetchBasicInfoData
            // cannot throw.
            if (TextUtils.isEmpty(appId)) {
                appId = "0"
            }
            pkgName = bundle.getString("packageName")
            refInfo = initRefInfo(intent, bundle)
        }

        /**
         * Missing values fall back in a chain: sourcePackage and ref fall back to the calling
         * package, and pageRef falls back to ref. For example, if only ref=a is given, then ref,
         * sub_ref and launch_ref are all "a" and launch_source_package is the caller.
         */
        fun initRefInfo(intent: Intent, params: Bundle): RefInfo {
            var sourcePackage =
                ExtraParser.getStringFromIntent(intent, "sourcePackage")
            if (sourcePackage.isNullOrEmpty()) {
                sourcePackage = callingPackage
            }
            var ref = ExtraParser.getStringFromIntent(intent, "ref")
            if (ref.isNullOrEmpty()) {
                ref = callingPackage
            }
            var inRef = ExtraParser.getStringFromIntent(intent, "pageRef")
            if (inRef.isNullOrEmpty()) {
                inRef = ref
            }
            val refInfo = initRefInfo(
                intent,
                params,
                true,
                callingPackage,
                sourcePackage,
                MarketApp.isColdStart(false)
            )
            val localOnTrackParams = NonNullMap<String, Any>(HashMap())
            localOnTrackParams.put("ref", ref)
            localOnTrackParams.put("sub_ref", ref)
            localOnTrackParams.put("launch_ref", inRef)
            localOnTrackParams.put("launch_source_package", sourcePackage)
            refInfo.addLocalOneTrackParams(localOnTrackParams)
            return refInfo
        }

        private fun fetchBasicInfoData(intent: Intent, basicInfoKey: String) {
            val params = mutableMapOf<String, Any>().apply {
                putAll(DetailRequestParamsUtil.getRequestParams(refInfo, pkgName))
                putAll(DetailRequestParamsUtil.getBasicInfoRequestParams(pkgName, true, intent))
            }

            // The fields are copied into locals because a later preloadAppDetail call may
            // overwrite them before the coroutine runs.
            val requestAppId = appId
            val requestRefInfo = refInfo
            val requestDeeplink = deeplink
            // The coroutine runs in GlobalScope, so the fetch keeps going after the client
            // unbinds.
            GlobalScope.launch(Dispatchers.Main) {
                val data: AppDetailV3? = withContext(Dispatchers.IO) {
                    try {
                        CoroutineRepository.getAppDetailBasicInfoPreload(
                            requestAppId!!,
                            params
                        ) as AppDetailV3?
                    } catch(e: Exception) {
                        Log.e(TAG, "fetch data exception: ", e)
                        null
                    }
                }
                if (data != null) {
                    cacheBasicInfoData(basicInfoKey, data, requestRefInfo, requestDeeplink)
                }
                // 无论 data 是否为空都要移除
                fetchingKeyList.remove(basicInfoKey)
            }
        }

        /**
         * The data is cached only when appInfo has an appId and styleInfoCheck.checkCode is
         * exactly 0. Otherwise the call returns and nothing is stored or tracked.
         */
        fun cacheBasicInfoData(basicInfoKey: String, detailInfo: AppDetailV3, refInfo: RefInfo, deeplink: String?) {
            if (detailInfo.appInfo == null || detailInfo.appInfo?.appId == null) {
                // 禁止缓存
                return
            }

            if (detailInfo.dmGrantResult?.styleInfoCheck?.checkCode == null) {
                return
            }

            if (detailInfo.dmGrantResult?.styleInfoCheck?.checkCode != 0) {
                return
            }

            val appDetailJumpInType: Int? = detailInfo.appInfo?.appDetailJumpInType
            // The jump-in type, when present, is stored as a string under its own key derived from
            // basicInfoKey.
            if (appDetailJumpInType != null) {
                val appDetailJumpInTypeKey = PreloadAppDetailCacheManager.getJumpInTypeCacheKey(basicInfoKey)
                PreloadAppDetailCacheManager.instance.put(appDetailJumpInTypeKey, appDetailJumpInType.toString())
            }

            // The whole AppDetailV3 is stored as a Moshi JSON string under basicInfoKey.
            val appDetailJsonAdapter = Moshi.Builder().build().adapter(AppDetailV3::class.java)
            PreloadAppDetailCacheManager.instance.put(basicInfoKey, appDetailJsonAdapter.toJson(detailInfo))

            // A preload_success event is tracked only after a successful cache write, and it is
            // tagged preloaded=true.
            val localOnTrackParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo) ?: HashMap()
            localOnTrackParams.put("preloaded", true)
            DetailTrackUtils.trackOpenDirectDeeplink(
                "preload_success", localOnTrackParams,
                MarketApp.isColdStart(false), deeplink
            )
        }
    }

    companion object {
        const val TAG = "PreloadAppDetail"
        /**
         * The bind intent's action must equal this string, or onBind returns null.
         */
        const val ACTION_PRELOAD_APP_DETAIL = "com.xiaomi.appuniverse.PRELOAD_APP_DETAIL"
    }
}
