/*
 * Adapts the HttpDnsManager library to the app's IHttpDnsManager interface as a singleton. init()
 * configures the shared library instance with a single core host, country CN, preload on and
 * background updates off. getHttpDnsAddress() resolves through that same instance, so lookups
 * depend on init() having run.
 */
package com.xiaomi.appuniverse.data

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.httpdns.data.Config
import java.net.InetAddress
import java.net.UnknownHostException

object MiHttpDns : IHttpDnsManager {
    private const val TAG = "MiHttpDns"

    override fun init() {
        com.xiaomi.httpdns.HttpDnsManager.getInstance().config(Config.Builder()
            .debug(MarketUtils.DEBUG)
            .backgroundUpdate(false)
            .coreHosts(arrayOf("explorer.market.xiaomi.com"))
            .strategy(1)
            .country("CN")
            .enablePreload(true).build()
        ).netAccess(true)
            .init(AppGlobals.getContext(), "YOUR_APP_KEY") // 设置小米云控的appKey
        Log.i(TAG, "finish init.")
    }

    override fun getHttpDnsName(): String {
        return TAG
    }

    @Throws(UnknownHostException::class)
    override fun getHttpDnsAddress(hostname: String): List<InetAddress> {
        return com.xiaomi.httpdns.HttpDnsManager.getInstance().getHttpDnsInetAddress(hostname)
    }

}
