package com.xiaomi.appuniverse.ui.cloudgame

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.util.Base64

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_ui.cloudgame.CloudGamePluginDownloadActivity
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerHelper
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.cloudgameicon.CloudGameIconUtils
import com.xiaomi.appuniverse.util.speed.CloudGameLimitSpeedManager

import java.util.LinkedHashMap

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * A single process-wide instance reached through Instance; the private constructor stops other
 * code from creating more, and the instance keeps no mutable fields of its own.
 */
class CloudGameLaunchManager private constructor() {

    companion object {
        @JvmStatic
        val Instance: CloudGameLaunchManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CloudGameLaunchManager()
        }
        private const val TAG = "CloudGameLaunchManager"
        /**
         * generateExtra's URL-encoded ciphertext is appended directly after "extra=", so this
         * prefix must keep ending with that query key.
         */
        private const val LAUNCH_CLOUD_GAME_URL = "cloud://marketlaunchgame?extra="
        private const val MARKET_PACKET = "com.xiaomi.appuniverse"
        /**
         * Raw key bytes given to Coder.aesEncrypt; since AES is symmetric, only a reader holding
         * these same bytes can recover the payload.
         */
        private const val ENCRYPT_KEY = "YOUR_AES_KEY_16B"
        /**
         * An installed plugin with a versionCode below this counts as needing an update;
         * getCloudGameAppVersion returns -1 when the lookup fails, which is also below it.
         */
        private const val MIN_VERSION_CODE = 20302200

        /**
         * Keys of the top-level payload; the keys from versionCode onward go into the nested
         * dataInfo object built in getExtraData.
         */
        private const val CG_EXTRA_PKG_NAME = "pkgName"
        private const val CG_EXTRA_APP_ID = "appId"
        private const val CG_EXTRA_CHANNEL = "channel"
        private const val CG_EXTRA_TIMESTAMP = "timestamp"
        private const val CG_EXTRA_DATA_INFO = "dataInfo"
        private const val CG_EXTRA_VERSIONCODE = "versionCode"
        private const val CG_EXTRA_SHOW_NET_DIALOG = "showNetDialog"
        private const val CG_EXTRA_SHOW_PRIVATE_DIALOG = "showPrivateDialog"
        private const val CG_EXTRA_START_TYPE = "startType"
        private const val CG_EXTRA_IS_SHORT_CUT = "isShortCut"
        private const val CG_EXTRA_FROM_APP = "shortCutFromApp"
        private const val CG_EXTRA_SCENE = "shortCutScene"
        private const val CG_EXTRA_CHANNEL_ID = "shortCutChannelId"
        private const val CG_EXTRA_AUTO_CREATE_CLOUD_GAME = "autoCreateCloudGame"

        const val CG_CALL_BACK = "callback"

        const val CLOUD_GAME_PLUGIN_APPID = "1452967"
        const val CLOUD_GAME_PLUGIN_PACKAGE_NAME = "com.cloudgame.plugin.mi"

        /**
         * The download page's result code meaning the plugin is ready to launch the game; any
         * other code only queues the game download, and only on the download-or-update channel.
         */
        private const val RESULT_CODE_NEED_LAUNCH_GAME = 0

        /**
         * startType values read from the parsed launch info; launchCloudGame and
         * getSceneAndLaunchId branch on them.
         */
        const val CLOUD_GAME_PLAY = 1
        const val CLOUD_GAME_PLAY_AND_DOWNLOAD = 2
        const val CLOUD_GAME_PLAY_AND_UPDATE = 3

        private const val DOWNLOAD_GAME_APP_CHANNEL = "meng_1444_29_android"

        const val DOWNLOAD_OR_UPDATE_CHANNEL = "meng_1444_27_android"

        const val PLAY_CHANNEL = "meng_1444_23_android"

        const val APP_STORE = "appStore"
        const val SUBSCRIBE_NEW_GAME_APP_CHANNEL = "meng_1444_30_android"

        const val SCENE_CLOUD_GAME_PLAY = "cloud_game_play"
        const val SCENE_CLOUD_GAME_PLAY_AND_DOWNLOAD = "cloud_game_play_and_download"
        const val SCENE_CLOUD_GAME_PLAY_AND_UPDATE = "cloud_game_play_and_update"
        const val SCENE_GAME_NEW_SUBSCRIBE = "gameNewSubscribe"
    }

    /**
     * Queues a market download of the game itself. item_type is set to cloud_game only for the
     * click event, then switched back to game, so the download that follows is tracked as a game.
     * It does nothing without a UI context or an appId.
     */
    private fun addDownLoadTask(uiContext: UIContext<*>?, appId: String?, launchInfo: CloudGameLaunchInfo, refInfo: RefInfo?) {
        if (uiContext == null || appId.isNullOrEmpty()) {
            return
        }
        Log.i(TAG, "addDownLoadTask start")
        refInfo?.addSourceOneTrackParams("item_type", "cloud_game")
        DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
        refInfo?.addSourceOneTrackParams("item_type", "game")
        if (ExperimentManager.needAutoRemoveDesktopIcon()) {
            // The scene name goes into the control params only when the experiment asks for
            // automatic removal of the desktop icon; an unknown start type sends an empty string.
            refInfo?.addControlParam("marketClientControlParam_remove_cloud_game_icon", getSceneAndLaunchId(launchInfo.startType).first)
        }
        ActionContainerHelper.handleDownload(uiContext, AppInfo.get(appId), refInfo, false, false)
        Log.i(TAG, "addDownLoadTask end")
    }

    /**
     * Requests a desktop cloud-game icon only for launches that did not come from a shortcut
     * (fromApp blank) and only when the settings allow auto-adding; scene and channel id come from
     * getSceneAndLaunchId, so an unknown start type writes empty strings.
     */
    private fun autoCreateCloudGameIcon(launchInfo: CloudGameLaunchInfo, refInfo: RefInfo?) {
        if (!launchInfo.fromApp.isNullOrBlank()) {
            Log.i(TAG, "autoCreateCloudGameIcon fromApp is not null")
            return
        }
        if (!needAutoAddCloudGameIcon()) {
            Log.i(TAG, "autoCreateCloudGameIcon need auto add shortcut false")
            return
        }
        val cloudGameDataJson = JSONObject().apply {
            put("appId", launchInfo.appId)
            put("gamePackage", launchInfo.packageName)
            put("fromApp", APP_STORE)
            put("scene", getSceneAndLaunchId(launchInfo.startType).first)
            put("launchChannelId", getSceneAndLaunchId(launchInfo.startType).second)
        }
        val cloudGameBundle = Bundle().apply {
            putString("cloudGameData", cloudGameDataJson.toString())
        }
        CloudGameIconUtils.instance.createCloudGameIcon(cloudGameBundle)
    }

    /**
     * A Context that is not a UIContext becomes null here, so neither the download page nor the
     * deep link has a context to start from and no activity opens.
     */
    fun launchCloudGame(context: Context?, jsonObject: JSONObject?, refInfo: RefInfo?) {
        launchCloudGame(context as? UIContext<*>, jsonObject, refInfo)
    }

    /**
     * Returns true only when the JSON parses with an appId and the plugin is installed at or above
     * MIN_VERSION_CODE. True means a launch was scheduled, not that it succeeded, because
     * encryption and startActivity happen later in a coroutine.
     */
    fun launchCloudGameForIcon(jsonObject: JSONObject?, refInfo: RefInfo?): Boolean {
        if (jsonObject == null) {
            return false
        }
        val launchInfo = CloudGameLaunchInfo.parse(jsonObject)
        if (launchInfo == null || launchInfo.appId == null) {
            return false
        }
        if (!isInstalled()) {
            return false
        }
        if (needUpdate()) {
            return false
        }
        launchForDeepLink(launchInfo)
        return true
    }

    /**
     * Variant with no UI context: it starts from the application context, which on Android needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private fun launchForDeepLink(
        launchInfo: CloudGameLaunchInfo
    ) {
        if (launchInfo.appId != null) {
            GlobalScope.launch {
                // A null result means the ciphertext came back empty, and then no intent is sent
                // at all.
                val launchUrlParam = withContext(Dispatchers.IO) {
                    generateExtra(launchInfo)
                }
                launchUrlParam?.let { param ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("$LAUNCH_CLOUD_GAME_URL$param")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val context = AppGlobals.getContext()
                    if (PkgUtils.isIntentAvailable(intent) && context != null) {
                        context.startActivity(intent)
                    } else {
                        Log.e(TAG, "launchForDeepLink: Activity not found")
                    }
                }
            }
        }
    }

    /**
     * UI variant. It may queue the game download first, then launches only if the UI context is
     * still active when the coroutine resumes, so a screen closed during encryption does not start
     * the game.
     */
    private fun launchForDeepLink(
        uiContext: UIContext<*>?,
        launchInfo: CloudGameLaunchInfo,
        refInfo: RefInfo?
    ) {
        val appId = launchInfo.appId
        if (appId != null) {
            if (launchInfo.appChannel == DOWNLOAD_OR_UPDATE_CHANNEL) {
                addDownLoadTask(uiContext, appId, launchInfo, refInfo)
                CloudGameLimitSpeedManager.instance.registerForegroundInfoListener()
                Log.i(TAG, "launchForDeepLink: DOWNLOAD_OR_UPDATE_CHANNEL")
            }

            GlobalScope.launch {
                val launchUrlParam = withContext(Dispatchers.IO) {
                    generateExtra(launchInfo)
                }
                launchUrlParam?.let { param ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("$LAUNCH_CLOUD_GAME_URL$param")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val context: Context? = uiContext?.context()
                    if (PkgUtils.isIntentAvailable(intent) && context != null && ActivityMonitor.isActive(context)) {
                        context.startActivity(intent)
                    } else {
                        Log.e(TAG, "launchForDeepLink: Activity not found")
                    }
                }
            }
        }
    }

    fun launchCloudGame(
        uiContext: UIContext<*>?,
        jsonObject: JSONObject?,
        refInfo: RefInfo?
    ) {
        val launchInfo = CloudGameLaunchInfo.parse(jsonObject)
        if (launchInfo != null) {
            // Type 1 only records the click. Types 2 and 3 force the download-or-update channel,
            // so both the deep link and any download task carry it. Type 2 also tags refInfo with
            // the game-download apk channel in all four parameter maps. Any other value keeps the
            // parsed appChannel.
            when (launchInfo.startType) {
                CLOUD_GAME_PLAY -> {
                    DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(refInfo)
                }

                CLOUD_GAME_PLAY_AND_DOWNLOAD -> {
                    launchInfo.appChannel = DOWNLOAD_OR_UPDATE_CHANNEL
                    refInfo?.apply {
                        addLocalOneTrackParams("apk_channel", DOWNLOAD_GAME_APP_CHANNEL)
                        addSourceOneTrackParams("apk_channel", DOWNLOAD_GAME_APP_CHANNEL)
                        addReportParams("apkChannel", DOWNLOAD_GAME_APP_CHANNEL)
                        addExtraParam("apkChannel", DOWNLOAD_GAME_APP_CHANNEL)
                    }
                }

                CLOUD_GAME_PLAY_AND_UPDATE -> {
                    launchInfo.appChannel = DOWNLOAD_OR_UPDATE_CHANNEL
                }
            }

            // A plugin that is missing, or for example at versionCode 20302199, goes through the
            // download page first. The deep link then follows only in the callback, when the page
            // finishes with code 0.
            if (!isInstalled() || needUpdate()) {
                launchDownLoadActivity(uiContext?.context(), launchInfo, refInfo, object : ResultCallback {
                    override fun onPageFinish(code: Int) {
                        Log.i(TAG, "launchDownLoadActivity onPageFinish code: $code")
                        if (code == RESULT_CODE_NEED_LAUNCH_GAME) {
                            launchForDeepLink(uiContext, launchInfo, refInfo)
                        } else {
                            if (launchInfo.appChannel == DOWNLOAD_OR_UPDATE_CHANNEL) {
                                addDownLoadTask(uiContext, launchInfo.appId, launchInfo, refInfo)
                            }
                        }
                    }
                })
            } else {
                // 只是打开.
                launchForDeepLink(uiContext, launchInfo, refInfo)
            }
            // Runs right after either branch starts, without waiting for the download page's
            // result.
            autoCreateCloudGameIcon(launchInfo, refInfo)
        } else {
            Log.i(TAG, "launchInfo is null")
        }
    }

    /**
     * An explicit appChannel wins. If it is blank and the launch came from a shortcut, a non-blank
     * launchChannelId replaces it. Example: appChannel null, fromApp set, launchChannelId "c"
     * gives "c"; the same with fromApp blank gives "".
     */
    private fun getAppChannel(launchInfo: CloudGameLaunchInfo): String {
        var appChannel = launchInfo.appChannel ?: ""
        val launchChannelId = launchInfo.launchChannelId
        if (appChannel.isBlank() && !launchInfo.fromApp.isNullOrBlank()) {
            if (!launchChannelId.isNullOrBlank()) {
                launchInfo.launchChannelId?.let { appChannel = it }
            }
            Log.i(TAG, "getAppChannel 1: $appChannel")
        } else {
            Log.i(TAG, "getAppChannel: $appChannel")
        }
        return appChannel
    }

    /**
     * Builds the plaintext payload. The timestamp is taken in milliseconds when the payload is
     * built, and versionCode is that of this store's own package, not the plugin's. isShortCut is
     * true whenever fromApp is non-blank. autoCreateCloudGame is 1 when auto-adding the icon is
     * enabled and 2 otherwise.
     */
    private fun getExtraData(launchInfo: CloudGameLaunchInfo): JSONObject {
        val marketInfo = JSONObject()
        marketInfo.put(CG_EXTRA_PKG_NAME, AppGlobals.getPkgName())
        marketInfo.put(CG_EXTRA_APP_ID, launchInfo.appId)
        marketInfo.put(CG_EXTRA_CHANNEL, getAppChannel(launchInfo))
        marketInfo.put(CG_EXTRA_TIMESTAMP, System.currentTimeMillis())
        val dataInfo = JSONObject()
        dataInfo.put(
            CG_EXTRA_VERSIONCODE,
            LocalAppManager.getManager().getLocalAppVersionCode(MARKET_PACKET)
        )
        dataInfo.put(CG_EXTRA_SHOW_NET_DIALOG, true)
        dataInfo.put(CG_EXTRA_SHOW_PRIVATE_DIALOG, true)
        dataInfo.put(CG_EXTRA_START_TYPE, launchInfo.startType)
        dataInfo.put(CG_EXTRA_IS_SHORT_CUT, !launchInfo.fromApp.isNullOrBlank())
        dataInfo.put(CG_EXTRA_FROM_APP, launchInfo.fromApp)
        dataInfo.put(CG_EXTRA_SCENE, launchInfo.scene)
        dataInfo.put(CG_EXTRA_CHANNEL_ID, launchInfo.launchChannelId)
        dataInfo.put(CG_EXTRA_AUTO_CREATE_CLOUD_GAME, if (!needAutoAddCloudGameIcon()) 2 else 1)
        marketInfo.put(CG_EXTRA_DATA_INFO, dataInfo)
        return marketInfo
    }

    /**
     * JSON text to bytes (UTF-8 on Android), then AES with ENCRYPT_KEY, then Base64 without line
     * breaks, then Uri.encode so that '+', '/' and '=' survive inside the query string. Empty
     * ciphertext returns null, and callers then skip the launch.
     */
    private fun generateExtra(launchInfo: CloudGameLaunchInfo): String? {
        val source = getExtraData(launchInfo).toString()
        val result = Coder.aesEncrypt(source.toByteArray(), ENCRYPT_KEY.toByteArray())
        if (result.isNotEmpty()) {
            val tmp = Base64.encode(result, Base64.NO_WRAP)
            return Uri.encode(String(tmp))
        }
        return null
    }

    /**
     * Maps a start type to a scene name and a launch channel id; any value other than 1 to 3 gives
     * a pair of empty strings.
     */
    private fun getSceneAndLaunchId(startType: Int): Pair<String, String> {
        return when (startType) {
            CLOUD_GAME_PLAY -> {
                SCENE_CLOUD_GAME_PLAY to PLAY_CHANNEL
            }

            CLOUD_GAME_PLAY_AND_DOWNLOAD -> {
                SCENE_CLOUD_GAME_PLAY_AND_DOWNLOAD to DOWNLOAD_OR_UPDATE_CHANNEL
            }

            CLOUD_GAME_PLAY_AND_UPDATE -> {
                SCENE_CLOUD_GAME_PLAY_AND_UPDATE to DOWNLOAD_OR_UPDATE_CHANNEL
            }

            else -> {
                "" to ""
            }
        }
    }

    /**
     * Opens the plugin download page. CallModel.add stores the callback, and its return value
     * travels as the callback extra so the page can report its result back. Without an appId or a
     * context it returns before registering, so no callback ever fires.
     */
    private fun launchDownLoadActivity(
        context: Context?,
        launchInfo: CloudGameLaunchInfo,
        refInfo: RefInfo?,
        callback: ResultCallback
    ) {
        val appId = launchInfo.appId
        if (appId.isNullOrEmpty()) {
            Log.i(TAG, "launchDownLoadActivity appId is null")
            return
        }
        if (context == null) {
            Log.i(TAG, "launchDownLoadActivity context is null")
            return
        }
        val downloadIntent = Intent(context, CloudGamePluginDownloadActivity::class.java)
        downloadIntent.putExtra("icon", launchInfo.appIconUrl)
        downloadIntent.putExtra("displayName", launchInfo.displayName)
        downloadIntent.putExtra("appId", launchInfo.appId)
        downloadIntent.putExtra("apkChannel", launchInfo.appChannel)
        downloadIntent.putExtra(CG_CALL_BACK, CallModel.add(callback))
        // refInfo travels three ways: as the ref string, as the parcelable refInfo, and with each
        // extraParams entry as its own string extra. These are put last, so an entry whose key
        // matches an earlier extra replaces it.
        refInfo?.let {
            downloadIntent.putExtra("ref", refInfo.ref)
            val extras = Bundle()
            extras.putParcelable("refInfo", refInfo)
            downloadIntent.putExtras(extras)
            val map = LinkedHashMap<String, String>()
            map.putAll(it.extraParams)
            for (entry in map) {
                downloadIntent.putExtra(entry.key, entry.value)
            }
        }
        context.startActivity(downloadIntent)
    }

    /**
     * Checks the plugin package through the application context, so it works without any UI
     * context.
     */
    private fun isInstalled(): Boolean {
        return MarketUtils.isApplicationInstalled(AppGlobals.getContext(), CLOUD_GAME_PLUGIN_PACKAGE_NAME)
    }

    private fun needUpdate(): Boolean {
        return getCloudGameAppVersion() < MIN_VERSION_CODE
    }

    /**
     * Until the user has clicked the auto-add settings item, the cloud-side default decides; after
     * that, the user's own setting decides.
     */
    private fun needAutoAddCloudGameIcon(): Boolean {
        if (!SettingsUtils.isAutoAddCloudGameIconItemClicked()) {
            return SettingsUtils.needAutoAddCloudGameIconForCloud()
        }
        return SettingsUtils.needAutoAddCloudGameIcon()
    }

    /**
     * Returns the plugin's versionCode, or -1 when getPackageInfo throws, for example
     * NameNotFoundException when the plugin is not installed, which makes needUpdate true.
     */
    private fun getCloudGameAppVersion(): Int {
        val context: Application = AppGlobals.getContext()
        val packageManager = context.packageManager
        var launchInfo: PackageInfo
        try {
            launchInfo = packageManager.getPackageInfo(CLOUD_GAME_PLUGIN_PACKAGE_NAME, 0)
            return launchInfo.versionCode
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }
        return -1
    }
}
