/*
 * Reads the launch parameters of an Intent that asks for the floating card and loads app details
 * for it. initRefInfo must run first: it fills appId, pkgName and callerPackage and builds
 * refInfo, and fetchData returns null while refInfo is null. fetchData copies refInfo's extra
 * parameters into a request map and adds fixed flags and the deeplink query. It then calls
 * fetchBasicInfoData, which turns any exception from the repository into a logged null result.
 */
package com.xiaomi.appuniverse.ui.floatminicard

import android.content.Intent
import android.text.TextUtils
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.reverse_ad.wakeup.ReverseAdWakeUpService
import com.xiaomi.appuniverse.util.appendAppVersionInfo
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.PkgUtils

/**
 * 请求拉起浮层的{@link android.app.Activity}对应的ViewModel
 */
class AuthServiceViewModel {
    var appId: String? = ""
    var pkgName: String? = ""
    var callerPackage: String? = ""
    var refInfo: RefInfo? = null
    var appInfo: AppInfo? = null


    /**
     * Tries the keys "ex", "ext" and "ext_passback" in that order and returns the first non-null
     * value, or null when all three are absent.
     */
    private fun getExtFromIntent(intent: Intent): String? {
        var ext = ExtraParser.getStringFromIntent(intent, "ex")
        if (ext == null) {
            ext = ExtraParser.getStringFromIntent(intent, "ext")
        }
        if (ext == null) {
            ext = ExtraParser.getStringFromIntent(intent, "ext_passback")
        }
        return ext
    }


    suspend fun fetchData(intent: Intent): AppDetailV3? {
        return refInfo?.let { ref ->
            val params = HashMap<String, Any>().apply {
                // The ref info's extra parameters go in first, so the explicit put calls below
                // replace any entry with the same key.
                this.putAll(ref.extraParams)
                put("ref", ref.ref)
                put("checkPermission", true);
                // The query is added only when the intent has a data URI with a query; it is
                // passed still encoded, together with the needUrlDecode flag.
                intent.data?.encodedQuery?.let { query ->
                    put("deeplinkParams", query)
                    put(
                        "needUrlDecode", true
                    )
                }
                put("refPosition", ref.refPosition.toString())
                put("refs", ref.refs)
                put("sourcePackage", ref.callingPackage)
                put("supportFloatCard", 2)
                put("supportExpType", 2)
                put("needInnovateDmConfig", true)
                pkgName?.let { put("packageName", it) }
                appendAppVersionInfo(pkgName)
            }
            // A null or empty appId is stored back into the property as "0", which keeps the
            // non-null assertion below from throwing.
            if (TextUtils.isEmpty(appId)){
                appId = "0"
            }
            return@let fetchBasicInfoData(appId!!, params)
        }
    }

    suspend fun fetchBasicInfoData(
        appId: String, params: Map<String, Any>
    ): AppDetailV3? {
        // Any exception is logged and the method falls through to return null, so callers see a
        // failed request only as a null result.
        try {
            return CoroutineRepository.getAppDetailBasicInfo(appId, params)
        } catch (e: Exception) {
            Log.e(TAG, "fetch data exception: ", e)
        }
        return null
    }

    fun initRefInfo(fromIntent: Intent): RefInfo? {
        val params = ExtraParser.parseOpenAndDownloadIntent(fromIntent)
        appId = params.getString("appId")
        pkgName = params.getString("packageName")
        // Both flags default to false when the parsed parameters lack them.
        val launchWhenInstalled = params.getBoolean("launchWhenInstalled", false)
        val downloadNow = params.getBoolean("downloadImmediately")
        val callerPackage = fromIntent.getStringExtra("callerPackage")
        this.callerPackage = callerPackage
        // The appClientId parameter is used when present; a null or empty value falls back to the
        // caller package.
        var sourcePackage: String? = params.getString("appClientId")
        if (TextUtils.isEmpty(sourcePackage)) {
            sourcePackage = callerPackage
        }

        // If createFromIntent returns null, no parameters are added and refInfo stays null.
        refInfo = RefInfo.createFromIntent(fromIntent, callerPackage)?.apply {
            addExtraParam("launchWhenInstalled", launchWhenInstalled)
            addExtraParam("callerSignature", PkgUtils.getSignature(callerPackage))
            addExtraParam("appClientId", sourcePackage)
            addExtraParam("callerPackage", callerPackage)
            addExtraParam("entrance", "floatcard")
            addExtraParam(
                "downloadImmediately", downloadNow
            )
            addExtraParam("ext_apm_isColdStart", MarketApp.isColdStart(false))
            addExtraParam(
                "ext_apm_timeSinceColdStart", MarketApp.sinceMainProcessStart()
            )
            addExtraParam(
                "external", fromIntent.getBooleanExtra("external", false)
            )
            addExtraParam("sourcePackage", callerPackage)

            // OneTrack fields are gathered in this map and handed to addLocalOneTrackParams as the
            // last step of the block.
            val extraMap = NonNullMap<String, Any>(HashMap())
            extraMap.put("mns_code", ExtraParser.getDmCodeFromIntent(fromIntent, callerPackage))
            extraMap.put("app_client_id", ExtraParser.getStringFromIntent(fromIntent, "appClientId"))
            // detailStyleFromExp wins; detailStyle is only the default for when it is missing.
            extraMap.put("detail_style",
                ExtraParser.getStringFromIntent(fromIntent, "detailStyleFromExp",
                    ExtraParser.getStringFromIntent(fromIntent, "detailStyle")))
            extraMap.put("ad_sdk_ver", ExtraParser.getStringFromIntent(fromIntent, "sdkVersion"))
            extraMap.put("ext", getExtFromIntent(fromIntent))
            extraMap.put("package_name", pkgName)
            extraMap.put("referrer", getExtraParam("referrer"))
            extraMap.put("external", fromIntent.getBooleanExtra("external", false))
            // A launch from this app itself is reported as "market_default"; for example, a caller
            // of "com.example.x" stays "com.example.x".
            val callerPkg: String? = if (TextUtils.equals(AppGlobals.getPkgName(),
                    this@AuthServiceViewModel.callerPackage)
            ) "market_default" else this@AuthServiceViewModel.callerPackage
            val ref = ExtraParser.getStringFromIntent(fromIntent, "ref")
            // The intent's ref is used when non-empty and otherwise callerPkg, while sub_ref below
            // always keeps the raw intent value, even when null or empty.
            extraMap.put("ref", if (ref.isNullOrEmpty()) callerPkg else ref)
            // refs and fromPos come from the RefInfo just created, through the apply receiver.
            extraMap.put("refs", this@apply.refs)
            extraMap.put("sub_ref", ref)
            extraMap.put("launch_ref", if (ref.isNullOrEmpty()) callerPkg else ref)
            extraMap.put("from_pos", fromPos)
            extraMap.put("launch_source_package", callerPackage)
            // Both wakeup values are read from ReverseAdWakeUpService at the moment this runs.
            extraMap.put("wakeup_source", ReverseAdWakeUpService.wakeupSource)
            extraMap.put("wakeup_trigger_pkg", ReverseAdWakeUpService.wakeupTriggerPkg)
            this.addLocalOneTrackParams(extraMap)
        }
        return refInfo
    }

    companion object {
        private const val TAG = "AuthServiceViewModel"
    }
}
