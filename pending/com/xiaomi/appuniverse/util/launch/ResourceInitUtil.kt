package com.xiaomi.appuniverse.util.launch

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.onetrack.util.DeviceUtil
import com.xiaomi.appuniverse.common.compat.ActivityManagerCompat
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import j.k.a.a_2

import kotlinx.coroutines.v0

class ResourceInitUtil {
    companion object {
        fun resourceInitAsync() {
            ThreadUtils.runInAsyncTask(Runnable {
                // Touch these classes off the main thread so their static setup is done early
                val eventBus = EventBusWrapper.getDefault()
                val initTag = ActivityManagerCompat.sInitTag
                val storage = a_2.f
                v0.c()
                v0.a()
                v0.b()
            })
        }

        fun preloadDataInitAsync() {
            ThreadUtils.runInAsyncTask(Runnable {
                // The instance is discarded; only the construction off the main thread matters.
                val deviceUtil = DeviceUtil()
                DownloadInstallInfo.initCache()
            })
        }
    }
}
