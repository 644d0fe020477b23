/*
 * Builds the RefInfo for an app detail page from the launching Intent and a params Bundle. It
 * first records caller identity, launch flags and cold-start timing as extra params, then gathers
 * a tracking map that holds different keys depending on whether the launch came from outside the
 * app. RefInfo.createFromIntent must run before anything else, because the referrer, apk channel
 * and deeplink are read back from it. When the implementing object is a BaseActivity, its
 * reinitialized state is recorded as well.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import android.os.Bundle

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.reverse_ad.wakeup.ReverseAdWakeUpService
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.SourcePackageUtil
import com.xiaomi.appuniverse.util.TextUtils

import java.util.HashMap

interface IDetailComponentRefInfo {

    /**
     * Each call creates a new RefInfo, fills it in and returns it; the caller owns the result.
     */
    fun initRefInfo(intent: Intent, params: Bundle, fromExternal: Boolean, callingPackage: String, sourcePackage: String, isColdStart: Boolean): RefInfo {
        val launchWhenInstalled = params.getBoolean("launchWhenInstalled", false)
        // With no default given, Bundle.getBoolean returns false when the key is missing.
        val downloadImmediately = params.getBoolean("downloadImmediately")
        val appClientId = params.getString("appClientId")
        // An empty or missing appClientId falls back to the calling package; for example,
        // appClientId "" with caller "a.b" gives "a.b".
        val clientId = if (TextUtils.isEmpty(appClientId)) callingPackage else appClientId
        val packageName = params.getString("packageName")
        val refInfo = RefInfo.createFromIntent(intent, callingPackage)
        refInfo.addExtraParam("launchWhenInstalled", launchWhenInstalled)
        refInfo.addExtraParam("sourcePackage", sourcePackage)
        refInfo.addExtraParam("callerSignature", PkgUtils.getSignature(callingPackage))
        refInfo.addExtraParam("appClientId", clientId)
        refInfo.addExtraParam("downloadImmediately", downloadImmediately)
        refInfo.addExtraParam("ext_apm_isColdStart", isColdStart)
        refInfo.addExtraParam("ext_apm_timeSinceColdStart", MarketApp.sinceMainProcessStart())
        refInfo.addExtraParam("external", fromExternal)
        refInfo.addExtraParam("landingPageType", ExtraParser.getStringFromIntent(intent, "landingPageType"))
        refInfo.addExtraParam("minicardType", ExtraParser.getStringFromIntent(intent, "minicardType"))
        // The chain is added only when SourcePackageUtil reports it valid, so consumers must allow
        // for the key being absent.
        if (SourcePackageUtil.isSourcePackageChainValid()) {
            refInfo.addExtraParam("sourcePackageChain", SourcePackageUtil.sourcePackageChain)
        }
        // Collects tracking fields, which are handed to addLocalOneTrackParams in one call at the
        // end.
        val codeParams = NonNullMap(HashMap<String, Any?>())
        if (fromExternal) {
            codeParams["mns_code"] = ExtraParser.getDmCodeFromIntent(intent, callingPackage)
            codeParams["app_client_id"] = ExtraParser.getStringFromIntent(intent, "appClientId")
            // Experiment style first, then preload style, then the plain detail style
            var styleStrFromIntent = ExtraParser.getStringFromIntent(intent, "detailStyleFromExp")
            if (TextUtils.isEmpty(styleStrFromIntent)) {
                styleStrFromIntent = ExtraParser.getStringFromIntent(intent, "dm_preload_details_style")
            }
            // If both the experiment style and the preload style are empty, detailStyle is used
            // even when it is empty too.
            codeParams["detail_style"] = if (TextUtils.isEmpty(styleStrFromIntent)) ExtraParser.getStringFromIntent(intent, "detailStyle") else styleStrFromIntent
            codeParams["ad_sdk_ver"] = ExtraParser.getStringFromIntent(intent, "sdkVersion")
            // These values come from the RefInfo built from the same Intent, not from the Intent
            // directly.
            codeParams["referrer"] = refInfo.getExtraParam("referrer")
            codeParams["apk_channel"] = refInfo.getExtraParam("ext_apkChannel")
            codeParams["preloaded"] = !TextUtils.isEmpty(ExtraParser.getStringFromIntent(intent, "dm_preload_key"))
            // scheme_type is set only for direct mapping; otherwise the key is left out rather
            // than set to 0.
            if (ExtraParser.getBooleanFromIntent(intent, "isDirectMapping", false)) {
                codeParams["scheme_type"] = 1
            }
            codeParams["outer_deeplink"] = refInfo.getExtDeeplink()
            // True only when the caller is exactly this one system package.
            codeParams["from_open_screen"] = "com.miui.systemAdSolution" == callingPackage
            codeParams["wakeup_source"] = ReverseAdWakeUpService.wakeupSource
            codeParams["wakeup_trigger_pkg"] = ReverseAdWakeUpService.wakeupTriggerPkg
        } else {
            // Internal launches store the deeplink under inner_deeplink, never outer_deeplink.
            codeParams["inner_deeplink"] = refInfo.getExtDeeplink()
        }
        codeParams["package_name"] = packageName
        codeParams["external"] = fromExternal
        // Implementers that are not a BaseActivity always report false.
        codeParams["activity_reinitialized"] = if (this is BaseActivity) this.isActivityReinitialized() else false
        refInfo.addLocalOneTrackParams(codeParams)
        return refInfo
    }

}
