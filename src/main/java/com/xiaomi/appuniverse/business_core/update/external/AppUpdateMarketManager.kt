/*
 * Serves an update entry point for the xmsf package through a binder stub whose three calls record
 * a dialog exposure, record a dialog click, or start an app update. Each call builds a version
 * string, checks for a non-empty package, passes `MarketUtils.checkCallingPackageName` and
 * `UserAgreement.allowConnectNetwork`, and then posts the work to the main-looper handler. An
 * update stores a fresh nonce with its float card parameters as the single pending pair and starts
 * `AuthCheckService` with an intent carrying that nonce. `getFloatCardData` later returns those
 * parameters only for an intent whose extras match the pair. Tracking calls send OneTrack events
 * built from parameter maps.
 */
package com.xiaomi.appuniverse.business_core.update.external

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.miui.server.appupdate.IAppUpdateMarketService
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.data.AppDownloadService
import com.xiaomi.appuniverse.data.AuthCheckService
import com.xiaomi.appuniverse.model.BroadcastSender
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UserAgreement
import java.security.SecureRandom
import java.util.HashMap

class AppUpdateMarketManager {
    /**
     * The one pending update request, as a nonce paired with its float card parameters. It is null
     * until the first `launchFloatCard` and is overwritten by every later one, so only the newest
     * request can be matched.
     */
    private var nonceFloatCardDataPair: Pair<String, AppUpdateFloatCardData>? = null
    /**
     * Binder calls from other processes arrive on binder threads, so tracking and float card
     * launches are posted here to run on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Backs the singleton that `instance` exposes, so every binding and every `getFloatCardData`
     * caller shares one pending pair.
     */
    private object Holder {
        val holder = AppUpdateMarketManager()
    }

    /**
     * Returned from `AppUpdateMarketService.onBind`. Each method catches `Exception` and only logs
     * it, so a failure is never reported back to the remote caller.
     */
    val marketService = object : IAppUpdateMarketService.Stub() {

        /**
         * 应用弹窗的曝光事件
         */
        override fun trackExposeForDialog(packageName: String?, afterAppLaunch: Boolean) {
            try {
                // Formed as `"<sdk version>_<hook version>"` on the binder thread, then captured
                // by the posted runnable.
                val appUpdateVersion =
                    "${AppUpdateXmsfManager.instance.getXmsfMarketSdkVersion()}_${AppUpdateXmsfManager.instance.getFrameworkHookVersion()}"
                Log.i(AppUpdateMarketManager.TAG, "trackExposeForDialog packageName : $packageName appUpdateVersion : $appUpdateVersion")
                // The checks run in order: empty package, caller check, then network permission.
                // The first one that fails logs and drops the event without posting anything.
                if (packageName == null || packageName.isEmpty()) {
                    Log.i(AppUpdateMarketManager.TAG, "trackExposeForDialog packageName is empty")
                } else if (!MarketUtils.checkCallingPackageName("com.xiaomi.xmsf")) {
                    Log.i(AppUpdateMarketManager.TAG, "trackExposeForDialog checkCallingPackageName is false")
                } else if (!UserAgreement.allowConnectNetwork()) {
                    Log.i(AppUpdateMarketManager.TAG, "trackExposeForDialog allowConnectNetwork is false")
                } else {
                    handler.post(object : Runnable {
                        override fun run() {
                            trackExpose(appUpdateVersion, packageName, afterAppLaunch)
                        }
                    })
                }
            } catch (e: Exception) {
                Log.e(AppUpdateMarketManager.TAG, "trackExposeForDialog error : $e")
            }
        }

        /**
         * 应用弹窗中按钮的点击事件
         */
        override fun trackClickForDialog(packageName: String?, itemName: String?) {
            try {
                val appUpdateVersion =
                    "${AppUpdateXmsfManager.instance.getXmsfMarketSdkVersion()}_${AppUpdateXmsfManager.instance.getFrameworkHookVersion()}"
                Log.i(AppUpdateMarketManager.TAG, "trackClickForDialog packageName : $packageName appUpdateVersion : $appUpdateVersion")
                // Same gate as the exposure call. `itemName` may be null and is passed on
                // unchanged.
                if (packageName == null || packageName.isEmpty()) {
                    Log.i(AppUpdateMarketManager.TAG, "trackClickForDialog packageName is empty")
                } else if (!MarketUtils.checkCallingPackageName("com.xiaomi.xmsf")) {
                    Log.i(AppUpdateMarketManager.TAG, "trackClickForDialog checkCallingPackageName is false")
                } else if (!UserAgreement.allowConnectNetwork()) {
                    Log.i(AppUpdateMarketManager.TAG, "trackClickForDialog allowConnectNetwork is false")
                } else {
                    handler.post(object : Runnable {
                        override fun run() {
                            trackClick(appUpdateVersion, packageName, itemName)
                        }
                    })
                }
            } catch (e: Exception) {
                Log.e(AppUpdateMarketManager.TAG, "trackClickForDialog error : $e")
            }
        }

        /**
         * 应用弹窗中更新按钮的点击事件
         */
        override fun updateApp(
            packageName: String?,
            downloadingNotification: Int,
            installingNotification: Int,
            floatCardType: Int,
            floatCardDuration: Long
        ) {
            try {
                val appUpdateVersion =
                    "${AppUpdateXmsfManager.instance.getXmsfMarketSdkVersion()}_${AppUpdateXmsfManager.instance.getFrameworkHookVersion()}"
                Log.i(AppUpdateMarketManager.TAG, "updateApp packageName : $packageName appUpdateVersion : $appUpdateVersion")
                if (packageName == null || packageName.isEmpty()) {
                    Log.i(AppUpdateMarketManager.TAG, "updateApp packageName is empty")
                } else if (!MarketUtils.checkCallingPackageName("com.xiaomi.xmsf")) {
                    Log.i(AppUpdateMarketManager.TAG, "updateApp checkCallingPackageName is false")
                } else if (UserAgreement.allowConnectNetwork()) {
                    handler.post(object : Runnable {
                        override fun run() {
                            launchFloatCard(
                                packageName,
                                downloadingNotification,
                                installingNotification,
                                floatCardType,
                                floatCardDuration
                            )
                        }
                    })
                } else {
                    Log.i(AppUpdateMarketManager.TAG, "updateApp allowConnectNetwork is false")
                    // Sends a broadcast naming xmsf, then registers the listener before the
                    // agreement screen is opened.
                    BroadcastSender.sendWhenCTACalled("com.xiaomi.xmsf")
                    UserAgreement.addDisposableUserAgreeListener(object : UserAgreement.OnUserAgreeListener {
                        /**
                         * 同意隐私协议的回调
                         */
                        override fun onUserAgree() {
                            Log.i(AppUpdateMarketManager.TAG, "updateApp UserAgreement onUserAgree")
                            handler.post(object : Runnable {
                                override fun run() {
                                    launchFloatCard(
                                        packageName,
                                        downloadingNotification,
                                        installingNotification,
                                        floatCardType,
                                        floatCardDuration
                                    )
                                }
                            })
                        }

                        /**
                         * 拒绝隐私协议的回调
                         */
                        override fun onUserRefuse() {
                            // A refusal only logs, so the update request is discarded.
                            Log.i(AppUpdateMarketManager.TAG, "updateApp UserAgreement onUserRefuse")
                        }
                    })
                    UserAgreement.launchUserAgreementActivity(AppGlobals.getContext(), 0)
                }
            } catch (e: Exception) {
                Log.e(AppUpdateMarketManager.TAG, "updateApp error : $e")
            }
        }
    }

    /**
     * Produces `"<random long>:<minutes since epoch>"`. For example, a `currentTimeMillis` of
     * 1,800,000 gives a minute part of 30. The `SecureRandom` part is what makes two nonces
     * created within the same minute differ.
     */
    private fun generateNonce(): String {
        return "${SecureRandom().nextLong()}:${(System.currentTimeMillis() / 60000).toInt()}"
    }

    /**
     * The data URI is a `mimarket` details link for the package with
     * `appClientId=app_update_service`, the same value `isFloatCardIntent` compares against, plus
     * a `timeStamp` taken at call time. The extras carry the caller, nonce and package that
     * `getFloatCardData` checks.
     */
    private fun createAppUpdateIntent(packageName: String, nonce: String): Intent {
        val intent = Intent()
        intent.component = ComponentName(AppGlobals.getContext(), AuthCheckService::class.java)
        intent.data = Uri.parse(
            "mimarket://details?id=" + packageName + "&detailStyle=5" +
            "&appClientId=app_update_service&startDownload=true&sign=AppStore&ref=app_update_service&timeStamp=" +
            System.currentTimeMillis()
        )
        intent.putExtra("external", true)
        intent.putExtra("floatCardStateType", AppDownloadService.DOWNLOAD)
        intent.putExtra("callerPackage", "com.xiaomi.xmsf")
        intent.putExtra("app_update_nonce", nonce)
        intent.putExtra("app_update_package_name", packageName)
        return intent
    }

    internal fun launchFloatCard(
        packageName: String,
        downloadingNotification: Int,
        installingNotification: Int,
        floatCardType: Int,
        floatCardDuration: Long
    ) {
        try {
            // The pair is stored before the service is started, so it already exists when the
            // started intent is checked. If `startService` throws, the pair stays stored anyway.
            val newNonce = generateNonce()
            nonceFloatCardDataPair = newNonce to AppUpdateFloatCardData(
                packageName,
                downloadingNotification,
                installingNotification,
                floatCardType,
                floatCardDuration
            )
            val intent = createAppUpdateIntent(packageName, newNonce)
            AppGlobals.getContext().startService(intent)
        } catch (e: Exception) {
            Log.e(AppUpdateMarketManager.TAG, "launchFloatCard error : $e")
        }
    }

    /**
     * Returns the stored parameters only if the intent's `callerPackage` is xmsf, its nonce equals
     * the stored nonce, and its package equals the stored package; otherwise it returns null. For
     * example, after launches for package A and then package B, an intent carrying A's nonce gets
     * null. A match does not clear the pair, so the same intent matches again until the next
     * launch.
     */
    fun getFloatCardData(intent: Intent?): AppUpdateFloatCardData? {
        // Reads the field once, so every check below compares against the same pair even if a
        // launch replaces it meanwhile.
        val pair = nonceFloatCardDataPair
        if (intent == null || pair == null) {
            return null
        }

        if (!TextUtils.equals(intent.getStringExtra("callerPackage"), "com.xiaomi.xmsf")) {
            return null
        }
        if (!TextUtils.equals(intent.getStringExtra("app_update_nonce"), pair.first)) {
            return null
        }

        if (!TextUtils.equals(intent.getStringExtra("app_update_package_name"), pair.second.packageName)) {
            return null
        }

        return pair.second
    }

    /**
     * Exposure map with fixed `ref`, `item_type` and `item_name`. `activated_pos` records whether
     * the dialog showed after or before app launch.
     */
    internal fun trackExpose(appUpdateVersion: String, packageName: String, afterAppLaunch: Boolean) {
        Log.i(AppUpdateMarketManager.TAG, "trackExpose packageName : $packageName afterAppLaunch : $afterAppLaunch")
        val buttonParamsMap = HashMap<String, Any>()
        buttonParamsMap.put("app_update_version", appUpdateVersion)
        buttonParamsMap.put("ref", "app_update_service_in_market")
        buttonParamsMap.put("package_name", packageName)
        buttonParamsMap.put("item_type", "dialog")
        buttonParamsMap.put("item_name", "update_notification_from_desktop_icon")
        buttonParamsMap.put("activated_pos", if (afterAppLaunch) "after_app_launch" else "before_app_launch")
        OneTrackAnalyticUtils.trackEvent("expose", buttonParamsMap)
    }

    internal fun trackClick(appUpdateVersion: String, packageName: String, itemName: String?) {
        Log.i(AppUpdateMarketManager.TAG, "trackClick packageName : $packageName itemName : $itemName")
        // Values are nullable here because `item_name` comes directly from the caller's
        // `itemName`.
        val buttonParamsMap = HashMap<String, Any?>()
        buttonParamsMap.put("app_update_version", appUpdateVersion)
        buttonParamsMap.put("ref", "app_update_service_in_market")
        buttonParamsMap.put("package_name", packageName)
        buttonParamsMap.put("item_type", "button")
        buttonParamsMap.put("item_name", itemName)
        // Unlike the exposure event, `activated_pos` is a fixed value rather than a launch
        // position.
        buttonParamsMap.put("activated_pos", "update_notification_from_desktop_icon")
        OneTrackAnalyticUtils.trackEvent("click", buttonParamsMap)
    }

    /**
     * False for a null intent. Otherwise it is true only when `ExtraParser` reads
     * `"app_update_service"` for `appClientId`.
     */
    fun isFloatCardIntent(intent: Intent?): Boolean {
        return intent != null && ExtraParser.getStringFromIntent(intent, "appClientId") == "app_update_service"
    }

    companion object {
        private const val TAG = "AppUpdateMarketManager"
        val instance = AppUpdateMarketManager.Holder.holder

    }
}
