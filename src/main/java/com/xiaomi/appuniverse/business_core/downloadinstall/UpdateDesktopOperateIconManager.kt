/*
 * Takes an operate-icon config list out of a JSON object and keeps only configs whose package is
 * installed locally or has a download/install record. It then strips the delayed deep link from
 * configs whose package has a recent MSA deep-link record, caches each config's icon image,
 * serializes the list and hands it to the MIUI home launcher through a bound service. The work
 * runs in a GlobalScope coroutine on the IO dispatcher. While a run is active, loadFinish is
 * nonzero and further calls are dropped; loadRequestCount counts outstanding icon loads so that
 * the list is sent only after the last one completes. The companion decides whether the launcher
 * supports these icons from its manifest meta-data and a global setting, and reports failures from
 * safeUpdateDesktopIcon as an analytics event.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.SettingsCompat
import com.xiaomi.appuniverse.common.component.componentbeans.OperateIconConfig
import com.xiaomi.appuniverse.common.image.Image
import com.xiaomi.appuniverse.common.image.ImageLoader
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.SupportMsaDelayDeeplinkRecord
import com.xiaomi.appuniverse.util.Log
import com.miui.launcher.service.OperateIconService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Singleton with a private constructor; callers reach it through the lazily created companion
 * instance.
 */
class UpdateDesktopOperateIconManager private constructor() {
    /**
     * Source-only marker for the three int states of desktopSupportState; UNINITIALIZED also
     * stands for a query that threw, which makes the getter query again on its next read.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
    annotation class DesktopSupportState {
        companion object {
            const val UNINITIALIZED = 0
            const val UNSUPPORTED = 1
            const val SUPPORTED = 2
        }
    }

    /**
     * Icon loads still pending in the current run: set to the list size before any load starts,
     * and decremented once per config by loadIconFinish.
     */
    private val loadRequestCount = AtomicInteger(0)
    /**
     * Nonzero while a run is in progress: incremented after a successful parse and decremented
     * when the last icon load finishes.
     */
    private val loadFinish = AtomicInteger(0)

    private fun updateDesktopIcon(
        localAppList: Collection<LocalAppInfo>?, mainObject: JSONObject
    ) {
        // Returns without doing anything while an earlier run has not yet reached the final step
        // of loadIconFinish.
        if (loadFinish.get() > 0) {
            Log.i(TAG, "$OPERATE_ICON_TAG Load cache image: last load was not completed")
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            var operateIconConfigList = getOperateIconConfigList(mainObject)
            Log.i(TAG, "$OPERATE_ICON_TAG JSON: parser operateIconConfigList : ${operateIconConfigList?.size}")
            // Null means the key was missing or parsing failed; loadFinish is left untouched, so
            // the next call can start a fresh run.
            if (operateIconConfigList == null) {
                return@launch
            }
            // Every non-null list, empty ones included, reaches loadIconFinish, which undoes this
            // increment.
            loadFinish.incrementAndGet()
            // Filtering to known packages comes first, so the MSA pass and the image loads only
            // touch configs that survive.
            operateIconConfigList = getValidOperateIconListForLocal(operateIconConfigList, localAppList)
            operateIconConfigList = filterRemoveOperateDp(operateIconConfigList)
            cacheIconListToLocal(operateIconConfigList)
        }
    }

    /**
     * Builds the known package names from all download/install records plus the local apps, then
     * keeps configs whose packageName is among them, in their original order. Example: configs for
     * a, b and c, a record for b and a local app c give [b, c]. A null localAppList falls back to
     * the records alone, and an empty config list is returned unchanged.
     */
    private fun getValidOperateIconListForLocal(operateIconConfigList: List<OperateIconConfig>, localAppList: Collection<LocalAppInfo>?): List<OperateIconConfig> {
        var operateIconConfigList = operateIconConfigList
        if (operateIconConfigList.isNotEmpty()) {
            val localPackageNames: MutableList<String?> = ArrayList()
            localPackageNames.addAll(DownloadInstallInfo.getAll().map { it.packageName })
            localAppList?.let {  localPackageNames.addAll(localAppList.map { localApp -> localApp.packageName })  }

            Log.i(TAG, "$OPERATE_ICON_TAG local list : $localPackageNames")
            // Each contains check scans the whole name list, so the cost grows with configs times
            // known packages.
            operateIconConfigList = operateIconConfigList.mapNotNull { it.takeIf { localPackageNames.contains(it.packageName) } }
            Log.i(TAG, "$OPERATE_ICON_TAG valid config list  : ${operateIconConfigList.size}")
        }
        return operateIconConfigList
    }

    /**
     * For each MSA record sent within the experiment's expiry time, resets the delayed deep link
     * on every config with that package. The configs are changed in place and the same list is
     * returned. Example: with an expiry of 60000 ms, a record sent 10000 ms ago resets the link,
     * while one sent 90000 ms ago leaves it untouched.
     */
    private fun filterRemoveOperateDp(operateIconConfigList: List<OperateIconConfig>): List<OperateIconConfig> {
        Log.i(TAG, "$OPERATE_ICON_TAG filterOperateDp start : ${operateIconConfigList.size}")
        if (operateIconConfigList.isNotEmpty()) {
            for (msaRecord in SupportMsaDelayDeeplinkRecord.getAll()) {
                val cost = System.currentTimeMillis() - msaRecord.sendTime
                if (cost < ExperimentManager.getMsaDpExpiredTime()) {
                    operateIconConfigList.forEach {
                        it.takeIf { it.packageName == msaRecord.packageName }?.let { config ->
                            config.resetDelayDeepLink()
                            Log.i(TAG, "$OPERATE_ICON_TAG  msa dp > operate dp , remove '${config.packageName}' operate dp! ")
                        }
                    }
                }
            }
        }
        return operateIconConfigList
    }

    /**
     * Reads a JSON array into config objects; any exception is logged and turned into null, and a
     * JSON null literal also yields null.
     */
    private fun parserIconConfigList(json: String): List<OperateIconConfig>? {
        return try {
            val type = Types.newParameterizedType(
                MutableList::class.java, OperateIconConfig::class.java
            )
            val adapter: JsonAdapter<List<OperateIconConfig>?> = Moshi.Builder().build()
                .adapter(type)
            adapter.fromJson(json)
        } catch (e: Exception) {
            Log.e(TAG, "$OPERATE_ICON_TAG JSON: parser operateIconConfigList fail , ${e.message} ")
            null
        }
    }

    /**
     * Inverse of parserIconConfigList; a null result means nothing is sent to the launcher for
     * this run.
     */
    private fun covertIconConfigListToString(list: List<OperateIconConfig>): String? {
        return try {
            val type = Types.newParameterizedType(
                MutableList::class.java, OperateIconConfig::class.java
            )
            val adapter: JsonAdapter<List<OperateIconConfig>> = Moshi.Builder().build()
                .adapter(type)
            adapter.toJson(list)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Covert icon config list to string error ! e: ${e.message}")
            null
        }
    }

    /**
     * Every config leads to exactly one loadIconFinish call: immediately when its icon is null or
     * already on disk, otherwise from one of the three loader callbacks. Example: with three
     * configs (one null icon, one cached, one downloaded), the count goes 3, 2, 1, and the
     * download callback brings it to 0, which sends the list.
     */
    private fun cacheIconListToLocal(operateIconConfigList: List<OperateIconConfig>) {
        loadRequestCount.set(0)
        // An empty list decrements the count from 0 to -1, which still counts as finished: an
        // empty array is sent and loadFinish is released.
        if (operateIconConfigList.isEmpty()){
            loadIconFinish(operateIconConfigList)
            return
        }
        // The count is set before any load starts, so a callback that fires early cannot bring it
        // to zero before later configs are counted.
        loadRequestCount.set(operateIconConfigList.size)
        for (iconConfig in operateIconConfigList) {
            val icon = iconConfig.icon
            if (icon == null) {
                loadIconFinish(operateIconConfigList)
                continue
            }
            val image = ImageUtils.getOperateConfigIconImage(icon)
            val imagePackageName = iconConfig.packageName
            // The package name lets the success callback find its config again through
            // image.packageName.
            image.setImagePackageName(imagePackageName)
            // An image already on disk needs no load; only its shared URI is recorded.
            if (image.isLocalFileExists) {
                val sharedUri = image.sharedUriForMiui
                iconConfig.localIconUri = sharedUri?.toString()
                Log.i(TAG, "$OPERATE_ICON_TAG local image local file exist.")
                loadIconFinish(operateIconConfigList)
                continue
            }
            val imageLoadCallback: Image.ImageLoadCallback = object : Image.ImageLoadCallback {
                override fun onImageLoadCanceled(image: Image) {
                    Log.i(TAG, "$OPERATE_ICON_TAG cache image cancel. " + image.imagePath)
                    loadIconFinish(operateIconConfigList)
                }

                override fun onImageLoadFailed(image: Image) {
                    Log.i(TAG, "$OPERATE_ICON_TAG cache image fail. " + image.imagePath)
                    loadIconFinish(operateIconConfigList)
                }

                override fun onImageLoadSuccessful(image: Image) {
                    Log.i(TAG, "$OPERATE_ICON_TAG cache image success. " + image.isLocalFileExists + "  " + image.sharedUriForMiui)
                    if (image.isLocalFileExists) {
                        // The first config with a matching package gets the URI; later configs
                        // with the same package are not updated here.
                        operateIconConfigList.find { it.packageName == image.packageName }?.apply {
                            localIconUri = image.sharedUriForMiui?.toString()
                        }
                    }
                    loadIconFinish(operateIconConfigList)
                }
            }
            ImageLoader.getImageLoader().loadImage(image, imageLoadCallback)
        }
    }

    /**
     * The completion that brings the count to zero serializes the list with whatever localIconUri
     * values were set, sends it, and releases loadFinish even if serialization returned null.
     */
    private fun loadIconFinish(operateIconConfigList: List<OperateIconConfig>) {
        if (loadRequestCount.decrementAndGet() <= 0) {
            val content = covertIconConfigListToString(operateIconConfigList)
            Log.i(TAG, "$OPERATE_ICON_TAG Load cache image finish . size : ${operateIconConfigList.size}  , content : $content")
            content?.let {
                notifySendIconListToDesktop(it)
            }
            loadFinish.decrementAndGet()
        }
    }

    /**
     * Binds explicitly to the launcher's service by package, class and action. On connect, it
     * passes the JSON string through the OperateIconService interface. A null context skips
     * everything, and if bindService does not connect, no callback runs.
     */
    private fun notifySendIconListToDesktop(operateIconConfigInfo: String) {
        val context: Context?
        val intent = Intent()
        intent.setClassName(HOME_PACKAGE_NAME, HOME_CLASS_NAME)
        intent.action = HOME_ACTION
        try {
            context = AppGlobals.getContext()
            context?.let {
                // Unbinds again as soon as the list has been handed to the launcher
                val serviceConnection: ServiceConnection = object : ServiceConnection {
                    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                        try {
                            val service = OperateIconService.Stub.asInterface(iBinder)
                            Log.i(TAG, "$OPERATE_ICON_TAG service connected .  Notify desktop")
                            service.updateOperationIcons(operateIconConfigInfo)
                            // Unbinding right after the call keeps each delivery to a single
                            // short-lived connection.
                            it.unbindService(this)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onServiceDisconnected(componentName: ComponentName) {
                        Log.i(TAG, "$OPERATE_ICON_TAG service disconnected .")
                    }
                }
                it.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, " Bind desktop operation icon service exception,  " + e.message)
        }
    }

    /**
     * getString throws when the key is absent; that case is logged and turned into a null result.
     */
    private fun getOperateIconConfigList(mainObject: JSONObject): List<OperateIconConfig>? {
        var operateIconConfigList: List<OperateIconConfig>? = null
        try {
            val operateIconConfigListJson = mainObject.getString("operateIconConfigList")
            Log.d(TAG, "$OPERATE_ICON_TAG JSON : operateIconConfigList : $operateIconConfigListJson")
            operateIconConfigList = parserIconConfigList(operateIconConfigListJson)
        } catch (e: Exception) {
            Log.e(TAG, "$OPERATE_ICON_TAG JSON : operation icon config list not exist!")
        }
        return operateIconConfigList
    }

    /**
     * Public entry point: it catches exceptions thrown synchronously by updateDesktopIcon and
     * reports their message. Exceptions inside the launched coroutine are not caught here.
     */
    fun safeUpdateDesktopIcon(
        localAppList: Collection<LocalAppInfo>?, mainObject: JSONObject
    ) {
        try {
            updateDesktopIcon(localAppList, mainObject)
        } catch (e: Exception) {
            e.printStackTrace()
            trackCrashEvent(e.message)
        }
    }

    companion object {
        private const val TAG = "UpdateDesktopOperateIconManager"
        const val OPERATE_ICON_TAG = "[OperateIconConfig]"
        /**
         * Created on first access, under a lock, so every caller shares one loadFinish and
         * loadRequestCount.
         */
        val instance: UpdateDesktopOperateIconManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            UpdateDesktopOperateIconManager()
        }
        private const val HOME_PACKAGE_NAME = "com.miui.home"
        private const val HOME_CLASS_NAME = "com.miui.home.launcher.operationicon.service.MarketOperationIconService"
        private const val HOME_ACTION = "com.miui.launcher.service.UPDATE_MARKET_OPERATIONICON"
        private const val DESKTOP_SUPPORT_OPERATE_ICON = "supportOperationIcon"
        /**
         * Read once per process on first need and never refreshed afterwards.
         */
        private var defaultThemeIcon: Boolean? = null

        @DesktopSupportState
        @Volatile
        private var desktopSupportState = DesktopSupportState.UNINITIALIZED

        /**
         * True only when the launcher's meta-data declares support and the global is_default_icon
         * setting is 0. A failed query leaves the state UNINITIALIZED, so the next read tries
         * again.
         */
        val isDesktopSupportOperationIcon: Boolean
            get() {
                if (desktopSupportState == DesktopSupportState.UNINITIALIZED) {
                    desktopSupportState = queryDesktopSupportState()
                }

                if (defaultThemeIcon == null) {
                    defaultThemeIcon = isDefaultThemeIcon
                }

                return desktopSupportState == DesktopSupportState.SUPPORTED && defaultThemeIcon == true
            }

        /**
         * A missing setting reads as the default 0 and is treated as the default icon theme.
         */
        private val isDefaultThemeIcon: Boolean
            get() = SettingsCompat.Global.getInt("is_default_icon", 0) == 0

        /**
         * Gives SUPPORTED when the launcher's meta-data holds true under supportOperationIcon and
         * UNSUPPORTED when the flag is false or there is no meta-data. It gives UNINITIALIZED when
         * the lookup throws, for example when the launcher package is not installed.
         */
        private fun queryDesktopSupportState(): Int {
            var supported = false
            var desktopSupportState = DesktopSupportState.UNINITIALIZED
            try {
                val pm = AppGlobals.getContext().packageManager
                val ai = pm.getApplicationInfo(HOME_PACKAGE_NAME, PackageManager.GET_META_DATA)
                val bundle = ai.metaData
                if (bundle != null) {
                    supported = bundle.getBoolean(DESKTOP_SUPPORT_OPERATE_ICON, false)
                }
                desktopSupportState =
                    if (supported) DesktopSupportState.SUPPORTED else DesktopSupportState.UNSUPPORTED
                Log.i(TAG, "Desktop support operation icon : $supported")
            } catch (e: Exception) {
                Log.e(TAG, "getDesktopSupportOperationIconState exception $e")
            }
            return desktopSupportState
        }

        /**
         * Sends a "request" event carrying a fixed request_type and the exception message, which
         * may be null.
         */
        fun trackCrashEvent(crashInfo: String?) {
            val params = HashMap<String, Any?>()
            params["request_type"] = "operate_icon_update_crash"
            params["error_message"] = crashInfo
            OneTrackAnalyticUtils.trackEvent("request", params)
        }
    }
}
