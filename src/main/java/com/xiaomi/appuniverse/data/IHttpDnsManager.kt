/*
 * Contract for a DNS resolver: set up once, resolve a host to addresses, and report its name.
 */
package com.xiaomi.appuniverse.data

import java.net.InetAddress
import java.net.UnknownHostException

interface IHttpDnsManager {

    fun init()

    @Throws(UnknownHostException::class)
    fun getHttpDnsAddress(hostname: String): List<InetAddress>

    fun getHttpDnsName(): String

}
