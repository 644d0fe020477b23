/*
 * Wraps an optional OkHttp EventListener and passes each call-lifecycle event on to it, always
 * after the base implementation runs; with a null wrapper only the flag bookkeeping happens. One
 * instance flag is switched on by every overridden event except callStart, callEnd and callFailed.
 * The flag gates only callEnd and callFailed, which reach the wrapped listener only after at least
 * one other event has set it. Nothing in this class clears the flag, so once set it stays set for
 * the life of the instance. connectEnd also writes a debug log of the resolved address.
 */
package com.xiaomi.appuniverse.common.network.retrofit

import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * okHttp事件监听
 */
class MarketApiMonitorEventListener internal constructor(private val wrapperListener: EventListener?) : EventListener() {

    // 标记是否已收到OkHttp的连接/请求事件，未收到时不转发call结束相关回调
    private var isOkHttpRequest = false


    /**
     * Ends are reported to the wrapper only for calls that produced a DNS, proxy, connection,
     * request, response or cancel event on this instance.
     */
    @Override
    override fun callEnd(call : Call) {
        super.callEnd(call)
        // A call that saw only callStart before ending is not passed on, so the wrapper can see a
        // start with no matching end.
        if (isOkHttpRequest) {
            wrapperListener?.callEnd(call)
        }
    }

    @Override
    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        // Same gate as callEnd: a failure that follows only callStart is kept from the wrapper.
        if (isOkHttpRequest) {
            wrapperListener?.callFailed(call, ioe)
        }
    }


    @Override
    override fun callStart(call: Call) {
        super.callStart(call)
        // Forwarded without setting the flag, so starting a call does not by itself enable end or
        // failure forwarding.
        wrapperListener?.callStart(call)
    }

    @Override
    override fun canceled(call: Call) {
        super.canceled(call)
        wrapperListener?.canceled(call)
        // A cancel counts as a seen event, so a later callFailed or callEnd on this instance is
        // forwarded.
        isOkHttpRequest = true
    }

    @Override
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        // The log runs only in debug builds and before forwarding, so the wrapper's work never
        // delays it.
        if (MarketUtils.DEBUG) {
            val ipAddress = if (inetSocketAddress.address != null) {
                "|" + inetSocketAddress.address.hostAddress + ":" + inetSocketAddress.port
            } else {
                ""
            }
            Log.i(TAG, "connectEnd：连接成功" + " 具体地址= " + inetSocketAddress.hostName + ipAddress)

        }
        wrapperListener?.connectEnd(call, inetSocketAddress, proxy, protocol)
        // The flag is set after forwarding, so the wrapper already has this event before end or
        // failure gating changes.
        isOkHttpRequest = true
    }

    @Override
    override fun connectFailed(
        call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy,
        protocol: Protocol?, ioe: IOException
    ) {
        // A failed connect attempt still counts as a request event, so a following callFailed is
        // forwarded.
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        wrapperListener?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        isOkHttpRequest = true
    }


    /**
     * Connection, DNS, proxy, TLS, request and response events from here on all follow one order:
     * base call, forward, set the flag.
     */
    @Override
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        wrapperListener?.connectStart(call, inetSocketAddress, proxy)
        isOkHttpRequest = true
    }

    @Override
    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        wrapperListener?.connectionAcquired(call, connection)
        isOkHttpRequest = true
    }

    @Override
    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        wrapperListener?.connectionReleased(call, connection)
        isOkHttpRequest = true
    }

    @Override
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        super.dnsEnd(call, domainName, inetAddressList)
        wrapperListener?.dnsEnd(call, domainName, inetAddressList)
        isOkHttpRequest = true
    }

    @Override
    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        wrapperListener?.dnsStart(call, domainName)
        isOkHttpRequest = true
    }

    @Override
    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) {
        super.proxySelectEnd(call, url, proxies)
        wrapperListener?.proxySelectEnd(call, url, proxies)
        isOkHttpRequest = true
    }

    @Override
    override fun proxySelectStart(call: Call, url: HttpUrl) {
        super.proxySelectStart(call, url)
        wrapperListener?.proxySelectStart(call, url)
        isOkHttpRequest = true
    }

    @Override
    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        wrapperListener?.requestBodyEnd(call, byteCount)
        isOkHttpRequest = true
    }

    @Override
    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        wrapperListener?.requestBodyStart(call)
        isOkHttpRequest = true
    }

    @Override
    override fun requestFailed(call: Call, ioe: IOException) {
        super.requestFailed(call, ioe)
        wrapperListener?.requestFailed(call, ioe)
        isOkHttpRequest = true
    }

    @Override
    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        wrapperListener?.requestHeadersEnd(call, request)
        isOkHttpRequest = true
    }

    @Override
    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        wrapperListener?.requestHeadersStart(call)
        isOkHttpRequest = true
    }

    @Override
    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        wrapperListener?.responseBodyEnd(call, byteCount)
        isOkHttpRequest = true
    }

    @Override
    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        wrapperListener?.responseBodyStart(call)
        isOkHttpRequest = true
    }

    @Override
    override fun responseFailed(call: Call, ioe: IOException) {
        super.responseFailed(call, ioe)
        wrapperListener?.responseFailed(call, ioe)
        isOkHttpRequest = true
    }

    @Override
    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        wrapperListener?.responseHeadersEnd(call, response)
        isOkHttpRequest = true
    }

    @Override
    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        wrapperListener?.responseHeadersStart(call)
        isOkHttpRequest = true
    }

    @Override
    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        super.secureConnectEnd(call, handshake)
        wrapperListener?.secureConnectEnd(call, handshake)
        isOkHttpRequest = true
    }

    @Override
    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        wrapperListener?.secureConnectStart(call)
        isOkHttpRequest = true
    }

    companion object {
        /**
         * Used only as the tag of the connectEnd debug log.
         */
        private const val TAG = "MarketApiMonitorEventListener"
    }
}
