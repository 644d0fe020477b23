/*
 * Maps a configured integer to one of three IHttpDnsManager objects.
 */
package com.xiaomi.appuniverse.data

import com.xiaomi.appuniverse.util.Log

/**
 * http dns 工厂类
 */
object HttpDnsFactory {

    private const val TAG: String = "HttpDnsFactory"

    /**
     * 根据类型，返回实例
     */
    operator fun invoke(httpDnsType: Int): IHttpDnsManager {
        Log.i(TAG, "http dns factory invoke")
        // Values 1 and 2 select the two named implementations; any other value, including 0 or a
        // negative number, falls back to SystemHttpDns.
        return when (httpDnsType) {
            1 -> AliHttpDns
            2 -> MiHttpDns
            else -> SystemHttpDns
        }
    }

}
