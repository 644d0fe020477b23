/*
 * Starts background work at launch that touches classes, dispatchers and caches early, so their
 * one-time setup runs off the main thread.
 */
package com.xiaomi.appuniverse.util.launch

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.onetrack.util.DeviceUtil
import com.xiaomi.appuniverse.common.compat.ActivityManagerCompat
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import kotlinx.coroutines.Dispatchers

class ResourceInitUtil {
    companion object {
        fun resourceInitAsync() {
            ThreadUtils.runInAsyncTask(Runnable {
                // Touch these classes off the main thread so their static setup is done early
                val eventBus = EventBusWrapper.getDefault()
                val initTag = ActivityManagerCompat.sInitTag
                // Reading this platform build flag loads its class.
                val storage = miui.os.Build.IS_MIUI_LITE_VERSION
                // Referencing each coroutine dispatcher makes it initialize here rather than at
                // first use.
                Dispatchers.Main
                Dispatchers.Default
                Dispatchers.IO
            })
        }

        fun preloadDataInitAsync() {
            ThreadUtils.runInAsyncTask(Runnable {
                // The instance is discarded. Building it only runs its construction work ahead of
                // time.
                val deviceUtil = DeviceUtil()
                // Fills the download-install cache on the worker thread before it is needed.
                DownloadInstallInfo.initCache()
            })
        }
    }
}
