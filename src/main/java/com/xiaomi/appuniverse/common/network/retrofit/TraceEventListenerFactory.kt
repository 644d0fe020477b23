package com.xiaomi.appuniverse.common.network.retrofit

import okhttp3.Call
import okhttp3.EventListener

/**
 * Gives each call of a client a MarketApiMonitorEventListener, which watches the call's network
 * events for the API monitor (CronetInterceptor finds it on the call); with monitoring off calls
 * get no listener. No monitor SDK listener is wrapped in this build.
 */
class TraceEventListenerFactory(private val enableMonitor: Boolean) : EventListener.Factory {

    override fun create(call: Call): EventListener {
        return if (enableMonitor) MarketApiMonitorEventListener(null) else EventListener.NONE
    }
}
