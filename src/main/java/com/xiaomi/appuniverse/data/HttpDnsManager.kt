/*
 * Holds the single IHttpDnsManager chosen from ClientConfig's httpDnsType and forwards lookups to
 * it. The implementation is picked once, when the companion loads, while its init() runs only when
 * getInstance first constructs the manager.
 */
package com.xiaomi.appuniverse.data

import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import java.net.InetAddress
import java.net.UnknownHostException

class HttpDnsManager private constructor() {

    companion object {
        const val TAG = "HttpDnsManager"
        private val sInstance: HttpDnsManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HttpDnsManager()
        }

        @JvmStatic
        fun getInstance(): HttpDnsManager = sInstance

        /**
         * Read once, so later config changes do not swap the implementation.
         */
        private val httpDnsType: Int = ClientConfig.get().httpDnsType

        // 只在初始化时创建一次
        private val httpDns: IHttpDnsManager = HttpDnsFactory(httpDnsType)

        /**
         * Returns the shared implementation without constructing the manager, so init() may not
         * have run yet when it is reached through this path.
         */
        fun getHttpDns(): IHttpDnsManager {
            return httpDns
        }
    }

    /**
     * The chosen implementation is initialised here, unless the debug silence scene is on. The
     * flag does not change which implementation httpDns holds.
     */
    init {
        Log.i(TAG, "DEBUG_SILENCE_SCENE_ENABLE:" + MarketUtils.DEBUG_SILENCE_SCENE_ENABLE)
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "Disable HttpDns")
        } else {
            httpDns.init()
        }
    }

    @Throws(UnknownHostException::class)
    fun getHttpDnsAddress(hostname: String): List<InetAddress> {
        return httpDns.getHttpDnsAddress(hostname)
    }

    fun getHttpDnsName(): String {
        return httpDns.getHttpDnsName()
    }

}
