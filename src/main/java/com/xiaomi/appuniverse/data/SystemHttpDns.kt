/*
 * Resolves hostnames through the system resolver. If the first answer's text form is in the
 * address set stored under the CONNECT_FAIL_IPV6 preference, the list is reordered so IPv4
 * addresses come first; otherwise the resolver's order is returned unchanged.
 */
package com.xiaomi.appuniverse.data

import com.xiaomi.appuniverse.util.PrefUtils

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

object SystemHttpDns : IHttpDnsManager {

    /**
     * Returns true only when the first address's host string is in the stored set. An empty lookup
     * result is raised as UnknownHostException instead of returning false.
     */
    private fun applyIpv4FirstPolicy(inetAddresses: MutableList<InetAddress>): Boolean {
        val failIpv6Addresses = PrefUtils.getStringSet("ipv6_address_list", emptySet(), PrefUtils.PrefFile.CONNECT_FAIL_IPV6)
        return if (inetAddresses.isEmpty()) {
            throw UnknownHostException("dns lookup result is empty")
        } else {
            val result = inetAddresses.map { address ->
                address.hostAddress
            }
            failIpv6Addresses.contains(result[0])
        }
    }

    override fun getHttpDnsName(): String {
        return "SystemDns"
    }

    override fun init() {
    }

    /**
     * Each IPv4 address is inserted at index 0, so IPv4 order is reversed: [v6a, v4a, v4b] becomes
     * [v4b, v4a, v6a].
     */
    private fun getIpv4FirstInetAddresses(inetAddresses: MutableList<InetAddress>): MutableList<InetAddress> {
        val ipv4FirstInetAddresses = mutableListOf<InetAddress>()
        inetAddresses.forEach { inetAddress ->
            if (inetAddress is Inet4Address) {
                ipv4FirstInetAddresses.add(0, inetAddress) // 插入到头部
            } else {
                ipv4FirstInetAddresses.add(inetAddress) // 插入到尾部
            }
        }
        return ipv4FirstInetAddresses
    }

    private fun dnsLookupInetAddressList(hostname: String): MutableList<InetAddress> {
        val inetAddresses = Dns.SYSTEM.lookup(hostname).toMutableList()
        return if (applyIpv4FirstPolicy(inetAddresses)) getIpv4FirstInetAddresses(inetAddresses) else inetAddresses
    }

    override fun getHttpDnsAddress(hostname: String): MutableList<InetAddress> {
        return dnsLookupInetAddressList(hostname)
    }
}
