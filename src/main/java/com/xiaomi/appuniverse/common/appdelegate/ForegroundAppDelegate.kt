/*
 * Shared lifecycle behaviour for foreground-process delegates. At attach it warms up web resources
 * on a foreground executor, and it defers WebView provider setup and HttpDns initialisation until
 * UserAgreement lets them run, while reInit starts both directly. Memory callbacks are forwarded
 * to Glide. Each override calls super first, so the cold-start flag in BaseAppDelegate is still
 * set at attach.
 */
package com.xiaomi.appuniverse.common.appdelegate

import android.app.Application
import android.content.Context
import com.bumptech.glide.Glide
import com.xiaomi.appuniverse.data.HttpDnsManager
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.util.ThreadExecutors
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.launch.WebViewManager

abstract class ForegroundAppDelegate(app: Application) : BaseAppDelegate(app) {
    /**
     * Only calls HttpDnsManager.getInstance, on an async task, so its creation happens off the
     * calling thread.
     */
    private fun init() {
        ThreadUtils.runInAsyncTask {
            HttpDnsManager.getInstance()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        ThreadUtils.runOnExecutor(Runnable {
            WebResourceManager.getManager()
        }, ThreadExecutors.EXECUTOR_ASYNC_TASK_FOREGROUND)
    }

    override fun onAppPreCreated() {
        super.onAppPreCreated()
        // 关于WebView启动
        // 每个进程自己对自己的WebView做准备
        UserAgreement.runWithUserAgreement {
            ThreadUtils.runInAsyncTask { WebViewManager.initWebViewProvider() }
        }
    }

    override fun onCreate() {
        super.onCreate()
        UserAgreement.runWithUserAgreement {
            init()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(application).clearMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Glide.get(application).onTrimMemory(level)
    }

    /**
     * Unlike onAppPreCreated and onCreate, this path does not go through UserAgreement.
     */
    override fun reInit() {
        ThreadUtils.runInAsyncTask { WebViewManager.initWebViewProvider() }
        init()
    }

    companion object {
        const val TAG = "ForegroundAppDelegate"
    }
}
