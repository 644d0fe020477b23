/*
 * Keeps per-package download listeners in maps held by the companion object, so every instance,
 * the lazy manager included, shares one registry. Each package can have many progress listeners,
 * held through weak references, but only one status listener. trackDownloadStatusEvent turns a
 * progress status code into a named tracking event.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall

import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.receiver.MarketDownloadStatusReceiver
import com.xiaomi.appuniverse.util.Algorithms
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.TextUtils

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import kotlin.LazyThreadSafetyMode

class DownloadProgressManager {
    companion object {
        private const val TAG = "DownloadProgressManager"
        val sCurrProgressMap: ConcurrentHashMap<String, Progress> =
            CollectionUtils.newConconrrentHashMap()
        /**
         * Per package, a set of weakly held progress listeners; the entry is removed once its set
         * becomes empty.
         */
        internal val sProgressListeners:
                ConcurrentHashMap<String, CopyOnWriteArraySet<WeakReference<MarketDownloadStatusReceiver.StatusListener>>> =
            CollectionUtils.newConconrrentHashMap()
        /**
         * Per package, one weakly held status listener. A later add for the same package is
         * ignored until removeStatusListener drops the entry.
         */
        internal val sStatusListeners:
                ConcurrentHashMap<String, WeakReference<MarketDownloadStatusReceiver.StatusListenerV2>> =
            CollectionUtils.newConconrrentHashMap()
        /**
         * Created lazily under a lock on first access, while the listener maps live in the
         * companion outside it.
         */
        @JvmStatic
        val manager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DownloadProgressManager() }

        const val MARKET_DOWNLOAD_TYPE_1_0 = 1
        const val MARKET_DOWNLOAD_TYPE_2_0 = 2
    }

    internal fun addProgressListener(
        packageName: String?,
        listener: MarketDownloadStatusReceiver.StatusListener?
    ) {
        // A null package name or a null listener makes this call a no-op.
        if (listener == null || packageName == null) {
            return
        }
        var weappListeners = sProgressListeners[packageName]
        // The first listener for a package creates its set and stores it in the map before the
        // weak reference is added.
        if (weappListeners == null) {
            weappListeners = CopyOnWriteArraySet()
            sProgressListeners[packageName] = weappListeners
        }
        Algorithms.addWeakReference(weappListeners, listener)
    }

    internal fun addStatusListener(
        packageName: String?,
        listener: MarketDownloadStatusReceiver.StatusListenerV2?
    ) {
        if (listener == null || packageName == null) {
            return
        }
        if (sStatusListeners[packageName] == null) {
            sStatusListeners[packageName] = WeakReference(listener)
        }
    }

    internal fun removeProgressListener(
        packageName: String?,
        listener: MarketDownloadStatusReceiver.StatusListener?
    ) {
        if (listener == null || packageName == null) {
            return
        }

        val weappListeners =
            sProgressListeners[packageName]
        if (weappListeners != null) {
            Algorithms.removeWeakReference(weappListeners, listener)
            // Dropping the empty set keeps packages without listeners out of the map.
            if (weappListeners.isEmpty()) {
                sProgressListeners.remove(packageName)
            }
        }
    }

    fun removeStatusListener(packageName: String?) {
        sStatusListeners.remove(packageName)
    }


    fun trackDownloadStatusEvent(refInfo: RefInfo?, appInfo: AppInfo?, progress: Progress) {
        // Codes outside the listed ones give an empty name. Example: 3005 maps to
        // APP_DOWNLOAD_PAUSE and is tracked, while 1 gives an empty name and nothing is sent.
        val actionName = when (progress.downloadStatusCode
        ) {
            -8 -> {
                "APP_DOWNLOAD_CANCEL"
            }
            -2 -> {
                "APP_DOWNLOAD_FAIL"
            }
            2 -> {
                "APP_DOWNLOAD_SUCCESS"
            }
            3005 -> {
                "APP_DOWNLOAD_PAUSE"
            }
            3006 -> {
                "APP_DOWNLOAD_RESUME"
            }
            3001 -> {
                "APP_INSTALL_START"
            }
            4 -> {
                "APP_INSTALL_SUCCESS"
            }
            -3 -> {
                "APP_INSTALL_FAIL"
            }
            else -> ""

        }
        if (TextUtils.isEmpty(actionName)) {
            return
        }
        // No extra parameters are added; the empty map is passed on as it is.
        val extraCommonParams = HashMap<String, Any?>()
        DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(
            refInfo,
            appInfo,
            actionName,
            extraCommonParams
        )
    }
}
