/*
 * Widget-process delegate: once the user agreement allows, it only creates the HttpDnsManager
 * instance on an async task, and reInit repeats that without the agreement check.
 */
package com.xiaomi.appuniverse.common.appdelegate

import android.app.Application
import com.xiaomi.appuniverse.data.HttpDnsManager
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement

class WidgetAppDelegate(app: Application) : BaseAppDelegate(app) {
    override fun onCreate() {
        super.onCreate()
        UserAgreement.runWithUserAgreement(Runnable { this.init() })
    }

    override fun reInit() {
        init()
    }

    private fun init()
    {
        ThreadUtils.runInAsyncTask(Runnable { HttpDnsManager.getInstance() })
    }
}
