/*
 * DNS resolver for OkHttp. It asks HttpDnsManager first and falls back to SystemHttpDns only when
 * that list is empty. Each lookup logs the HttpDnsManager result.
 */
package com.xiaomi.appuniverse.common.network.retrofit

import com.xiaomi.appuniverse.data.HttpDnsManager
import com.xiaomi.appuniverse.data.SystemHttpDns
import com.xiaomi.appuniverse.util.Log
import okhttp3.Dns
import java.net.InetAddress

class HttpDns : Dns {
    val TAG = "HttpDns"

    override fun lookup(hostname: String): List<InetAddress> {
        val address: List<InetAddress> =
            HttpDnsManager.getInstance().getHttpDnsAddress(hostname)
        Log.i(TAG, "HttpDns hostname $hostname address : $address")

        return if (address.isEmpty()) SystemHttpDns.getHttpDnsAddress(hostname) else address
    }

    companion object
}
