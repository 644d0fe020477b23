/*
 * Tests HttpDnsManager against a local HTTP server that answers both the config and the DNS lookup
 * endpoints. Setup starts the server on a free loopback port and points the layer at it through a
 * system property. It then gives the manager two core hosts and waits on the loader and config
 * executors, so the config has been applied before any lookup. One test resolves a host twice and
 * expects one server request. The other makes the lookup endpoint fail and expects an
 * UnknownHostException.
 */
package com.xiaomi.httpdns

import android.app.Application
import app.dns.DnsConfigManager
import app.dns.config.DnsConfigLoader
import app.dns.net.HttpDnsUrls
import com.sun.net.httpserver.HttpServer
import com.xiaomi.httpdns.data.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RobolectricConfig
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(application = Application::class)
class HttpDnsManagerTest {
    /**
     * Port 0 lets the system choose a free port; the chosen port is read back from server.address
     * when the property is set.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Counts requests to /dns, so a test can tell a cached answer from a fresh one.
     */
    private val dnsRequests = AtomicInteger()
    /**
     * Status the /dns handler replies with; a test changes it before its lookup, for example 500
     * for the failure case.
     */
    private var dnsStatus = 200

    @Before
    fun startServerAndLayer() {
        // The config list turns the MiDns server on and the system resolver provider off.
        server.createContext("/config") { exchange ->
            reply(exchange, 200, """{"errCode":200,"payload":{"ttl":600,"isEnableMiDns":true,"isEnableLocalDns":false,"isEnableProbe":false}}""")
        }
        server.createContext("/dns") { exchange ->
            dnsRequests.incrementAndGet()
            val host = exchange.requestURI.query.split("&").first { it.startsWith("list=") }.removePrefix("list=")
            reply(exchange, dnsStatus, """{"S":"Ok","R":{"dns":[{"host":"$host","ips":["10.20.30.40"],"ttl":300}]}}""")
        }
        server.start()
        System.setProperty(HttpDnsUrls.SERVER_PROPERTY, "127.0.0.1:" + server.address.port)

        val manager = HttpDnsManager.getInstance()
        manager.config(Config.Builder().coreHosts(arrayOf(ANSWERED_HOST, FAILED_HOST)).build())
            .init(RuntimeEnvironment.getApplication(), "test-app")
        // Waits on an empty task queued behind the work init handed to the loader executor, before
        // network access is turned on.
        DnsConfigLoader.Holder.INSTANCE.executor.submit {}.get()
        manager.netAccess(true)
        DnsConfigManager.Holder.INSTANCE.configExecutor.submit {}.get()
    }

    @After
    fun stopServer() {
        server.stop(0)
        System.clearProperty(HttpDnsUrls.SERVER_PROPERTY)
    }

    @Test
    fun hostResolvesThroughTheHttpDnsServerThenFromTheCache() {
        val first = HttpDnsManager.getInstance().getHttpDnsInetAddress(ANSWERED_HOST)
        val second = HttpDnsManager.getInstance().getHttpDnsInetAddress(ANSWERED_HOST)

        assertEquals(listOf("10.20.30.40"), first.map { it.hostAddress })
        assertEquals(ANSWERED_HOST, first[0].hostName)
        assertEquals(listOf("10.20.30.40"), second.map { it.hostAddress })
        // Two lookups but one request: the second answer came from the cache.
        assertEquals(1, dnsRequests.get())
    }

    @Test
    fun failingServerFallsBackToTheSystemResolver() {
        dnsStatus = 500

        val error = assertThrows(UnknownHostException::class.java) {
            HttpDnsManager.getInstance().getHttpDnsInetAddress(FAILED_HOST)
        }

        assertTrue(error.message!!.startsWith("no host"))
        assertEquals(1, dnsRequests.get())
    }

    private fun reply(exchange: com.sun.net.httpserver.HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        // Headers, including the body length, must go out before the body is written.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val ANSWERED_HOST = "answer.dns-test.invalid"
        const val FAILED_HOST = "fallback.dns-test.invalid"
    }
}
