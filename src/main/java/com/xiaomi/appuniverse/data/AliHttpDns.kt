/*
 * Resolves hostnames through the HTTPDNS SDK and returns the resulting IPs as InetAddress objects
 * that carry the requested hostname. init must run first to build and configure the shared
 * service; before that, or if the SDK returns no service, every lookup returns an empty list. A
 * lookup gathers IPv6 addresses (only when the experiment allows) and then IPv4 addresses into one
 * list without duplicates, parses each, and rewraps it with the hostname.
 */
package com.xiaomi.appuniverse.data

import com.alibaba.sdk.android.httpdns.HTTPDNSResult
import com.alibaba.sdk.android.httpdns.HttpDns
import com.alibaba.sdk.android.httpdns.HttpDnsService
import com.alibaba.sdk.android.httpdns.RequestIpType
import com.alibaba.sdk.android.httpdns.probe.IPProbeItem
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import java.net.InetAddress
import java.net.UnknownHostException

object AliHttpDns : IHttpDnsManager {
    private const val TAG = "AliHttpDns"

    /**
     * Null until init gets a service from the SDK; the safe calls in getHttpDnsAddress turn a null
     * service into an empty result.
     */
    private var httpDns: HttpDnsService? = null

    @Throws(UnknownHostException::class)
    override fun getHttpDnsAddress(hostname: String): List<InetAddress> {
        val ipList = ArrayList<String?>()
        val result: HTTPDNSResult?

        result = httpDns?.getIpsByHostAsync(hostname, RequestIpType.both)
        // IPv6 entries go in before IPv4 ones, so they come first in the returned order; the
        // contains checks drop repeats across both families.
        if (ExperimentManager.enableUseIpV6() && result != null) {
            result.ipv6s?.forEach { ip ->
                if (!ipList.contains(ip)) {
                    ipList.add(ip)
                }
            }
        }
        result?.ips?.forEach { ip ->
            if (!ipList.contains(ip)) {
                ipList.add(ip)
            }
        }

        val inetAddressList = ArrayList<InetAddress>()
        if (ipList.isEmpty()) {
            return inetAddressList
        }
        val vaildIpList = ArrayList<String?>()
        for (ip in ipList) {
            // For an IP literal getByName only parses the string; a string it cannot resolve
            // throws UnknownHostException, which the method declares and passes on.
            if (InetAddress.getByName(ip) != null) {
                vaildIpList.add(ip)
            }
        }

        val addressList = ArrayList<InetAddress>()
        for (ip in vaildIpList) {
            val inet: InetAddress = InetAddress.getByName(ip)
            // keep the requested hostname on the resolved address
            inetAddressList.add(InetAddress.getByAddress(hostname, inet.address))
        }
        addressList.addAll(inetAddressList)
        return addressList
    }

    override fun init() {
        httpDns = HttpDns.getService(
            AppGlobals.getContext(), "YOUR_ACCOUNT_ID", "YOUR_SECRET_KEY",
        )?.apply {
            setLogEnabled(MarketUtils.DEBUG)
            setLogger { msg -> Log.logPrivacyError("HttpDnsManager", msg) }
            // Lookups use plain HTTP, and expired or cached IPs may be handed back by the SDK.
            setHTTPSRequestEnabled(false)
            setExpiredIPEnabled(true)
            setCachedIPEnabled(true, false)
            val list = ArrayList<IPProbeItem>()
            // Each host in the client config is registered for IP probing on port 443.
            ClientConfig.get().httpDnsHostList.forEach { host ->
                list.add(IPProbeItem(host, 443))
            }
            setIPProbeList(list)
        }
    }

    override fun getHttpDnsName(): String = "AliYunHttpDns"
}
