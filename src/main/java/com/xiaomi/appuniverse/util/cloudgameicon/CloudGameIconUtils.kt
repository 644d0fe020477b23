/*
 * Creates and removes home-screen shortcuts for cloud games and reports each creation outcome to
 * remote listeners. Creation runs from createCloudGameIcon(Bundle): it parses the bundle's JSON
 * into a CloudGameIconInfo, fetches server data on the IO dispatcher, validates it and checks for
 * an existing shortcut. It then preloads the icon with Glide and, on the foreground service,
 * builds the shortcut. Each failure branch on that path reports false through
 * onCreateCloudGameIconResult. Create, exists and delete all key the shortcut by
 * CLOUD_GAME_ICON_ID + appId and the intent URI by SCHEME_CLOUD_GAME_ICON + appId, and deletion
 * looks up the info saved after a successful add.
 */
package com.xiaomi.appuniverse.util.cloudgameicon

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.RemoteCallbackList
import android.text.TextUtils
import androidx.annotation.WorkerThread
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.ICloudGameIconCreateListener
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.utils.SubscribeCloudIconHelper
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.ForegroundRunnableService
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTrackUtil
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UriUtils
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CloudGameIconUtils {

    companion object {
        private const val TAG = "CloudGameIconUtils"
        /**
         * Prefix of the shortcut's intent URI; with the appId appended it also serves as the
         * lookup key in isCloudGameIconExist.
         */
        private const val SCHEME_CLOUD_GAME_ICON: String = "market://cloudgameicon?appId="
        /**
         * Prefix of the shortcut id; for example, appId "123" gives the id
         * "cloud_game_shortcut_123".
         */
        const val CLOUD_GAME_ICON_ID: String = "cloud_game_shortcut_"
        /**
         * Same string as the extra key written literally in createCloudGameIconIntent.
         */
        const val INTENT_PARAMS_KEY: String = "cloudGameIconInfo"

        /**
         * Bundle key under which createCloudGameIcon(Bundle) expects the icon info as a JSON
         * string.
         */
        const val CG_CLOUD_GAME_DATA = "cloudGameData"

        @JvmStatic
        val instance: CloudGameIconUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CloudGameIconUtils()
        }
    }

    /**
     * RemoteCallbackList does not allow a broadcast to begin while another is open, so every
     * broadcast goes through callbackLock.
     */
    private var cloudGameIconCreateListeners = RemoteCallbackList<ICloudGameIconCreateListener>()
    private val callbackLock = ReentrantLock()

    /**
     * Only the "gameNewSubscribe" scene shows a notification; it is called only after the shortcut
     * was added.
     */
    private fun showCloudIconNotification(cloudGameIconInfo: CloudGameIconInfo) {
        if ("gameNewSubscribe" == cloudGameIconInfo.scene) {
            SubscribeCloudIconHelper.showSubscribeCloudIconNotification(cloudGameIconInfo.appId,cloudGameIconInfo.gamePackage)
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun createCloudGameIcon(args: Bundle?) {
        // Read before launching, on the calling thread, because the coroutine body runs on a
        // GlobalScope dispatcher thread.
        val callerPackageName = MarketUtils.getCallerPackageName()
        GlobalScope.launch {
            val data = args?.getString(CG_CLOUD_GAME_DATA)
            // The bundle is checked before the data so the log tells the two cases apart; a null
            // bundle also leaves data null.
            if (args == null) {
                Log.e(TAG, "bundle is null")
                onCreateCloudGameIconResult(false)
                return@launch
            } else if (data.isNullOrBlank()) {
                Log.e(TAG, "data is null")
                onCreateCloudGameIconResult(false)
                return@launch
            }

            try {
                // Malformed JSON throws here and is caught below, which reports false.
                val cloudGameIconInfo = Moshi.Builder().build().adapter(CloudGameIconInfo::class.java).fromJson(data)
                if (cloudGameIconInfo == null || !cloudGameIconInfo.checkInputParams()) {
                    Log.e(TAG, "actionAdd cloudGameIconInfo is null")
                    onCreateCloudGameIconResult(false)
                    return@launch
                }

                val refInfo = CloudGameTrackUtil.initRefInfo(cloudGameIconInfo, callerPackageName)
                // The network fetch runs on the IO dispatcher; a null result means the package was
                // blank or the request failed, and that was already tracked.
                val cloudGameIconInfoData = withContext(Dispatchers.IO) {
                    getCloudGameIconInfo(cloudGameIconInfo.gamePackage, refInfo)
                }

                if (cloudGameIconInfoData == null) {
                    onCreateCloudGameIconResult(false)
                    return@launch
                }

                // Server fields are merged into the parsed info before the response check; a blank
                // icon is reported as icon_get_fail and any other failed check as
                // params_check_fail.
                cloudGameIconInfo.parseResponse(cloudGameIconInfoData)
                if (!cloudGameIconInfo.checkResponseParams()) {
                    val reason =
                        if (cloudGameIconInfo.gameCloudIcon.isNullOrBlank()) "icon_get_fail" else "params_check_fail"
                    CloudGameTrackUtil.trackRequest("check_finish", "add_icon_fail", reason, refInfo)
                    onCreateCloudGameIconResult(false)
                    return@launch
                }

                cloudGameIconInfo.toJson()
                // An existing shortcut is never replaced; the request fails with the reason
                // icon_isexist.
                val isExist = isCloudGameIconExist(cloudGameIconInfo.appId)

                Log.i(TAG, "icon isExist: $isExist")
                if (!isExist) {
                    createCloudGameIcon(cloudGameIconInfo, refInfo)
                } else {
                    CloudGameTrackUtil.trackRequest("check_finish", "add_icon_fail", "icon_isexist", refInfo)
                    onCreateCloudGameIconResult(false)
                }
            } catch (e: Exception) {
                Log.e(TAG, "actionAdd exception", e)
                onCreateCloudGameIconResult(false)
            }
        }
    }

    /**
     * Returns null when the info or its cacheJson is missing. The same intent shape is used when
     * adding and when deleting, so the helper can match the shortcut.
     */
    fun createCloudGameIconIntent(cloudGameIconInfo: CloudGameIconInfo?, launchRef: String?): Intent? {
        cloudGameIconInfo ?: return null
        cloudGameIconInfo.cacheJson ?: return null

        val statusIntent = Intent(Intent.ACTION_VIEW)
        statusIntent.data = Uri.parse(SCHEME_CLOUD_GAME_ICON + cloudGameIconInfo.appId)
        // NEW_TASK is set because the intent starts an activity from outside any existing task,
        // and setPackage pins it to this app.
        statusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        statusIntent.setPackage("com.xiaomi.appuniverse")
        statusIntent.putExtra("cloudGameIconInfo", cloudGameIconInfo.cacheJson)
        statusIntent.putExtra("appId", cloudGameIconInfo.appId)
        statusIntent.putExtra("gamePackage", cloudGameIconInfo.gamePackage)
        // The ref extra is added only when a launch ref is given.
        if (launchRef != null) {
            statusIntent.putExtra("ref", launchRef)
        }
        return statusIntent
    }

    /**
     * Public removal with no scene check; it does nothing when no info is saved for the appId or
     * the shortcut is absent.
     */
    fun deleteCloudGameIcon(appId: String?) {
        val callerPackageName = MarketUtils.getCallerPackageName()
        GlobalScope.launch {
            if (appId.isNullOrBlank()) {
                Log.e(TAG, "appId is null")
                return@launch
            }

            val cloudGameIconInfo = CloudGameIconInfo.get(appId)
            if (cloudGameIconInfo == null) {
                Log.i(TAG, "actionRemove cloudGameIconInfo is null")
                return@launch
            }

            if (isCloudGameIconExist(cloudGameIconInfo.appId)) {
                deleteCloudGameIcon(cloudGameIconInfo, callerPackageName)
            }
        }
    }

    /**
     * Both arguments must be non-blank; the private overload then deletes only when the saved
     * scene equals deleteScene.
     */
    fun deleteCloudGameIconForDownloadResult(appId: String?, deleteScene: String?) {
        if (appId.isNullOrBlank() || deleteScene.isNullOrBlank()) {
            return
        }
        deleteCloudGameIcon(appId, deleteScene)
    }

    /**
     * Returns the server JSON, or null for a blank package or any request exception. request_start
     * is tracked before the call, and interface_request_fail is tracked on an exception.
     */
    @WorkerThread
    internal suspend fun getCloudGameIconInfo(pkgName: String?, refInfo: RefInfo?): JSONObject? {
        if (pkgName.isNullOrBlank()) {
            Log.e(TAG, "getCloudGameIconInfo pkgName is null")
            return null
        }

        // The package name is the only request parameter.
        val ref: MutableMap<String, Any> = LinkedHashMap()
        ref["pkgName"] = pkgName
        CloudGameTrackUtil.trackRequest("request_start", null, null, refInfo)
        return try {
            CoroutineRepository.getCloudGameIconInfo(ref)
        } catch (e: Exception) {
            Log.e(TAG, "fetch data exception: ", e)
            CloudGameTrackUtil.trackRequest("check_finish", "add_icon_fail", "interface_request_fail", refInfo)
            null
        }
    }

    fun isCloudGameIconExist(appId: String?): Boolean {
        // A null appId counts as absent; a blank appId is still queried with the bare prefixes.
        if (appId == null) return false
        return CloudGameIconHelper.instance.isCloudGameIconExist(AppGlobals.getContext(), CLOUD_GAME_ICON_ID + appId, SCHEME_CLOUD_GAME_ICON + appId);
    }

    /**
     * Sends the result to every registered listener. finishBroadcast sits in a finally block so
     * the list is always released. If a listener throws, the remaining listeners for that
     * broadcast are skipped and the exception is logged.
     */
    fun onCreateCloudGameIconResult(result: Boolean) {
        callbackLock.lock()
        try {
            val count = cloudGameIconCreateListeners.beginBroadcast()
            try {
                for (i in 0 until count) {
                    cloudGameIconCreateListeners.getBroadcastItem(i).onCreateCloudGameIconResult(result)
                }
            } finally {
                cloudGameIconCreateListeners.finishBroadcast()
            }
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        } finally {
            callbackLock.unlock()
        }
    }

    /**
     * A null listener is ignored.
     */
    fun registerCreateCloudGameIconListener(listener: ICloudGameIconCreateListener?) {
        listener?.apply {
            cloudGameIconCreateListeners.register(this)
        }
    }

    /**
     * A null listener is ignored.
     */
    fun unRegisterCreateCloudGameIconListener(listener: ICloudGameIconCreateListener?) {
        listener?.apply {
            cloudGameIconCreateListeners.unregister(this)
        }
    }

    /**
     * Returns silently when the appId or display name is blank. The saved info is removed and the
     * removal is tracked only when the helper reports that the shortcut was deleted.
     */
    private fun deleteCloudGameIcon(cloudGameIconInfo: CloudGameIconInfo?, callingPackage: String?) {
        cloudGameIconInfo ?: return

        // A null caller package is tracked as an empty string.
        val refInfo = CloudGameTrackUtil.initRefInfo(cloudGameIconInfo, callingPackage  ?: "")
        val appId = cloudGameIconInfo.appId
        val gameCloudName = cloudGameIconInfo.gameCloudName

        if (appId.isNullOrBlank() || gameCloudName.isNullOrBlank()) {
            return
        }

        // The intent is rebuilt from the saved info; if cacheJson is missing, the intent is null
        // and nothing is deleted.
        val statusIntent = createCloudGameIconIntent(cloudGameIconInfo, refInfo.ref)
        var delete = false
        if (statusIntent != null) {
            delete = CloudGameIconHelper.instance.deleteCloudGameIcon(
                AppGlobals.getContext(), gameCloudName, CLOUD_GAME_ICON_ID + appId, statusIntent
            )
        }
        if (delete) {
            CloudGameIconInfo.remove(appId)
            CloudGameTrackUtil.trackCloudGameIcon("remove_cloud_game", refInfo)
        }
    }

    /**
     * Loads the icon first and creates the shortcut only once the image is ready. A load failure
     * is tracked as icon_load_fail and reports false.
     */
    internal fun createCloudGameIcon(cloudGameIconInfo: CloudGameIconInfo?, refInfo: RefInfo?) {
        if (cloudGameIconInfo == null) {
            Log.i(TAG, "createCloudGameIcon cloudGameIconInfo is null")
            onCreateCloudGameIconResult(false)
            return
        }

        // Builds the icon URL from the host and icon path, passing -1 for both size arguments and
        // 80 as the last argument.
        val imageUrl = UriUtils.getImageUrl(cloudGameIconInfo.host, cloudGameIconInfo.gameCloudIcon, -1, -1, 80)
        GlideUtil.preloadImage(
            AppGlobals.getContext(),
            imageUrl,
            dp2Px(81.454544f),
            dp2Px(81.454544f),
            null,
            object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                    Log.i(TAG, "onLoadFailed")
                    CloudGameTrackUtil.trackRequest("check_finish", "add_icon_fail", "icon_load_fail", refInfo)
                    onCreateCloudGameIconResult(false)
                    // Returning false lets Glide go on with its normal failure handling.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.i(TAG, "onResourceReady")
                    // The shortcut is created through the foreground service rather than directly
                    // inside the Glide callback.
                    ForegroundRunnableService.runOnForeground {
                        createCloudGameIcon(cloudGameIconInfo, resource, refInfo)
                    }
                    return false
                }
            }
        )
    }

    /**
     * Needs a BitmapDrawable, because the helper takes a Bitmap. Any other drawable type, or a
     * null one, reports false without tracking a reason.
     */
    internal fun createCloudGameIcon(cloudGameIconInfo: CloudGameIconInfo, drawable: Drawable?, refInfo: RefInfo?) {
        Log.i(TAG, "createCloudGameIcon start")
        // A missing cacheJson makes the intent null, which reports false before any shortcut call.
        val statusIntent = createCloudGameIconIntent(cloudGameIconInfo, refInfo?.ref)
        if (statusIntent == null) {
            onCreateCloudGameIconResult(false)
            return
        }

        if (drawable != null && drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            val add = CloudGameIconHelper.instance.createCloudGameIcon(
                    AppGlobals.getContext(), cloudGameIconInfo.gameCloudName, -1, bitmap, CLOUD_GAME_ICON_ID + cloudGameIconInfo.appId, statusIntent
            )
            Log.i(TAG, "createCloudGameIcon add = $add")

            // The info is saved only on success, so later delete calls can find it by appId; a
            // failed add is tracked with the reason "unknow".
            if (add) {
                cloudGameIconInfo.save()
                showCloudIconNotification(cloudGameIconInfo)
                CloudGameTrackUtil.trackCloudGameIcon("add_cloud_game", refInfo)
                CloudGameTrackUtil.trackRequest("check_finish", "add_icon_success", null, refInfo)
            } else {
                CloudGameTrackUtil.trackRequest("check_finish", "add_icon_fail", "unknow", refInfo)
            }
            // Listeners receive the helper's own result, whether it is true or false.
            onCreateCloudGameIconResult(add)
        } else {
            Log.i(TAG, "createCloudGameIcon add1 = false")
            onCreateCloudGameIconResult(false)
        }

        Log.i(TAG, "createCloudGameIcon end")
    }

    /**
     * Deletes only when a shortcut exists and the scene saved with it matches deleteScene. For
     * example, an icon saved with scene "gameNewSubscribe" is removed only for that same scene.
     */
    private fun deleteCloudGameIcon(appId: String?, deleteScene: String?) {
        val callerPackageName = MarketUtils.getCallerPackageName()
        GlobalScope.launch {
            if (appId.isNullOrBlank()) {
                Log.e(TAG, "appId is null")
                return@launch
            }

            val cloudGameIconInfo = CloudGameIconInfo.get(appId)
            if (cloudGameIconInfo == null) {
                Log.i(TAG, "actionRemove cloudGameIconInfo is null")
                return@launch
            }

            if (!deleteScene.isNullOrBlank() && TextUtils.equals(deleteScene, cloudGameIconInfo.scene) && isCloudGameIconExist(cloudGameIconInfo.appId)) {
                deleteCloudGameIcon(cloudGameIconInfo, callerPackageName)
            }
        }
    }

}
