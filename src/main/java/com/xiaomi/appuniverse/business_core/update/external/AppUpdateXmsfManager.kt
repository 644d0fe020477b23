/*
 * Binds to an update service in the com.xiaomi.xmsf package and forwards app-update configuration
 * and contents to it, both parsed from JSON strings with Moshi. Callers pass JSON to
 * handleAppUpdateConfig or handleAppUpdateContents. The parsed value is sent at once if a service
 * reference is held; otherwise it stays pending while a bind request is posted to a main-looper
 * handler. When the connection arrives, a background task looks up the market binder from the
 * service's binder pool, caches and saves to prefs the two version numbers, and sends any pending
 * values. Binder death or disconnect clears the reference, so a later bindService call binds
 * again.
 */
package com.xiaomi.appuniverse.business_core.update.external

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.miui.server.appupdate.AppUpdateAppInfo
import com.miui.server.appupdate.AppUpdateConfig
import com.miui.server.appupdate.AppUpdateContents
import com.miui.server.appupdate.IAppUpdateBinderPool
import com.miui.server.appupdate.IAppUpdateServiceFM
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.image.Image
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.UpdateAppList
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ThreadUtils

/**
 * Only one instance exists, reached through the companion's instance property and created lazily
 * when Holder is first loaded.
 */
class AppUpdateXmsfManager private constructor() {

    /**
     * Written by the connection task, the death callback and the disconnect callback, and read on
     * callers' threads; null means no usable connection, and bindXmsfService uses that to skip
     * binding.
     */
    @Volatile
    private var xmsfService: IAppUpdateServiceFM? = null

    /**
     * Null until filled by a connection or read from prefs; a prefs read gives -1 when no value
     * was ever saved.
     */
    @Volatile
    private var xmsfMarketSdkVersion: Long? = null

    @Volatile
    private var frameworkHookVersion: Long? = null

    // Held until the xmsf service is connected, then delivered
    private var pendingConfig: AppUpdateConfig? = null
    /**
     * Both pending values are cleared by the connection task after its delivery attempt, even when
     * that attempt threw.
     */
    private var pendingContents: AppUpdateContents? = null

    /**
     * Binding runs on the main thread; only MSG_BIND_XMSF_SERVICE is handled, and any other
     * message is ignored.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_BIND_XMSF_SERVICE) {
                bindXmsfService()
            }
        }
    }

    private val xmsfConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i(TAG, "onServiceConnected")
            // The remote calls below run in an async task rather than on the thread that delivered
            // the connection callback.
            ThreadUtils.runInAsyncTask(Runnable {
                try {
                    val appUpdateBinderPool = IAppUpdateBinderPool.Stub.asInterface(service)
                    // The pool hands out several binders keyed by code; if the pool or the binder
                    // is null, asInterface returns null and every later step in this block is
                    // skipped.
                    val appUpdateBinder = appUpdateBinderPool?.getBinder(BINDER_CODE_FOR_MARKET)
                    xmsfService = IAppUpdateServiceFM.Stub.asInterface(appUpdateBinder)
                    // Registers deathRecipient so that a dead remote process clears xmsfService.
                    xmsfService?.asBinder()?.linkToDeath(deathRecipient, 0)
                    if (xmsfService != null) {
                        // Saved to prefs so the version getters can answer before the next
                        // connection.
                        xmsfMarketSdkVersion = xmsfService!!.xmsfMarketSdkVersion
                        PrefUtils.setLong(PRE_KEY_VERSION_XMSF, xmsfMarketSdkVersion!!)
                    }
                    if (xmsfService != null) {
                        frameworkHookVersion = xmsfService!!.frameworkHookVersion
                        PrefUtils.setLong(PRE_KEY_VERSION_HOOK, frameworkHookVersion!!)
                    }
                    // Pending config is sent before pending contents; the contents go with an
                    // updatable-app map built at this moment.
                    if (pendingConfig != null && xmsfService != null) {
                        xmsfService!!.updateConfig(pendingConfig)
                    }
                    if (pendingContents != null && xmsfService != null) {
                        xmsfService!!.updateAppData(pendingContents, updatableAppInfoMap)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "onServiceConnected runInAsyncTask error : $e")
                }
                // Runs after the try block, so a value whose delivery threw is dropped rather than
                // retried.
                pendingConfig = null
                pendingContents = null
            })
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "onServiceDisconnected")
            try {
                xmsfService = null
                // Unbinding lets the next bindService call create a fresh binding instead of
                // waiting on this one.
                AppGlobals.getContext()?.unbindService(this)
            } catch (e: Exception) {
                Log.e(TAG, "onServiceDisconnected error : $e")
            }
        }
    }

    private val deathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            Log.i(TAG, "binderDied")
            try {
                xmsfService?.asBinder()?.unlinkToDeath(this, 0)
                xmsfService = null
            } catch (e: Exception) {
                Log.e(TAG, "binderDied error : $e")
            }
        }
    }

    private fun bindXmsfService() {
        // Only a connected service stops a new bind; a bind still in progress does not set
        // xmsfService.
        if (xmsfService != null) {
            return
        }
        try {
            val context = AppGlobals.getContext()
            val isBindSuccess = context?.bindService(
                Intent().apply {
                    // Explicit component, so the intent targets only this service in that package.
                    setClassName("com.xiaomi.xmsf", "com.miui.server.appupdate.AppUpdateService")
                },
                xmsfConnection,
                Context.BIND_AUTO_CREATE
            )
            Log.i(TAG, "bindService result is $isBindSuccess")
        } catch (e: Exception) {
            Log.e(TAG, "bindService error : $e")
        }
    }

    /**
     * Rebuilt on every read. Example: with visible packages a and b, and AppInfo found only for a,
     * the map holds just a.
     */
    private val updatableAppInfoMap: Map<String, AppUpdateAppInfo>
        get() {
            val pkgs: List<String> = UpdateAppList.getInstance().visiblePkgList
            val appInfoMap: MutableMap<String, AppUpdateAppInfo> = HashMap()
            for (pkg in pkgs) {
                val appInfo = AppInfo.getByPackageName(pkg)
                if (appInfo == null) {
                    continue
                }
                val updateAppInfo = AppUpdateAppInfo()
                updateAppInfo.packageName = pkg
                updateAppInfo.appName = appInfo.displayName
                updateAppInfo.versionName = appInfo.versionName
                updateAppInfo.versionCode = appInfo.versionCode
                // The stored icon URL is passed through Image.get, and its url value is what the
                // service receives.
                val iconUrl = Image.get(appInfo.iconUrl)
                updateAppInfo.icon = iconUrl.url
                updateAppInfo.setFullSize(appInfo.apkSize)
                updateAppInfo.setDiffSize(appInfo.diffSize.toLong())
                updateAppInfo.desc = appInfo.changeLog
                appInfoMap[pkg] = updateAppInfo
            }
            Log.i(TAG, "getUpdatableAppInfoMap map : $appInfoMap")
            return appInfoMap
        }

    private fun updateConfig(config: AppUpdateConfig) {
        try {
            // bindService only posts a message, so on a first call xmsfService is usually still
            // null and the config stays pending.
            bindService()
            // Set before the send attempt, so it is replayed on connect; it is cleared only once
            // the remote call returns without throwing.
            pendingConfig = config
            if (xmsfService != null) {
                xmsfService!!.updateConfig(config)
                pendingConfig = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "updateConfig error : $e")
        }
    }

    private fun updateContents(contents: AppUpdateContents) {
        try {
            bindService()
            // Same pending scheme as updateConfig, applied to the contents.
            pendingContents = contents
            if (xmsfService != null) {
                xmsfService!!.updateAppData(contents, updatableAppInfoMap)
                pendingContents = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "updateContents error : $e")
        }
    }

    fun bindService() {
        // At most one bind request waits in the queue at a time.
        if (handler.hasMessages(MSG_BIND_XMSF_SERVICE)) return
        handler.obtainMessage(MSG_BIND_XMSF_SERVICE).sendToTarget()
    }

    fun getFrameworkHookVersion(): Long {
        bindService()
        // A value read from prefs is cached here and later replaced when a connection reports the
        // live version.
        if (frameworkHookVersion == null) {
            frameworkHookVersion = PrefUtils.getLong(PRE_KEY_VERSION_HOOK, -1)
        }
        return frameworkHookVersion ?: -1
    }

    fun getXmsfMarketSdkVersion(): Long {
        bindService()
        if (xmsfMarketSdkVersion == null) {
            xmsfMarketSdkVersion = PrefUtils.getLong(PRE_KEY_VERSION_XMSF, -1)
        }
        return xmsfMarketSdkVersion ?: -1
    }

    /**
     * Both handle methods lock this instance, so config and contents are never parsed or sent
     * concurrently.
     */
    @Synchronized
    fun handleAppUpdateConfig(configString: String) {
        try {
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi?.adapter(AppUpdateConfig::class.java)
            // A JSON null or a failed cast gives null and is skipped; malformed JSON throws and is
            // logged.
            val config = jsonAdapter?.fromJson(configString) as? AppUpdateConfig
            if (config != null) {
                updateConfig(config)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleAppUpdateConfig error : $e")
        }
    }

    @Synchronized
    fun handleAppUpdateContents(contentsString: String) {
        try {
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi?.adapter(AppUpdateContents::class.java)
            val contents = jsonAdapter?.fromJson(contentsString) as? AppUpdateContents
            if (contents != null) {
                val expId = contents.useExpId
                // An empty experiment id is only logged; a non-empty one is added to the analytics
                // parameters before the contents are sent.
                if (TextUtils.isEmpty(expId)) {
                    Log.i(TAG, "handleAppUpdateContents useExpId is null or empty")
                } else {
                    OneTrackParams.Companion.addUseExpId(contents.useExpId)
                }
                updateContents(contents)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleAppUpdateContents error : $e")
        }
    }

    val isSupportAppUpdate: Boolean
        get() = getXmsfMarketSdkVersion() > 0 && getFrameworkHookVersion() > 0

    private object Holder {
        val holder: AppUpdateXmsfManager = AppUpdateXmsfManager()
    }

    companion object {
        private const val TAG = "AppUpdateXmsfManager"
        private const val MSG_BIND_XMSF_SERVICE = 1
        private const val PRE_KEY_VERSION_XMSF = "XmsfMarketSdkVersion"
        private const val PRE_KEY_VERSION_HOOK = "FrameworkHookVersion"
        /**
         * Selects the market interface from the binder pool in onServiceConnected.
         */
        private const val BINDER_CODE_FOR_MARKET = 20

        val instance: AppUpdateXmsfManager
            get() = Holder.holder
    }
}
