/*
 * Lazily builds one shared OkHttpClient for downloads, guarded by double-checked locking on the
 * class. It resolves hosts through HttpDns, offers HTTP/2 and then HTTP/1.1, sets 10-second
 * connect, read and write timeouts, and routes every call through RetryInterceptor.
 */
package com.xiaomi.downloader

import com.xiaomi.appuniverse.common.network.retrofit.HttpDns
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol

class DownloadClient private constructor() {

    companion object {

        private val httpDns: Dns = HttpDns()

        private var mHttpClient: OkHttpClient? = null
            get() {
                if (field == null) {
                    synchronized(DownloadClient::class) {
                        if (field == null) {
                            field = OkHttpClient.Builder()
                                .dns(httpDns)
                                .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
                                .addInterceptor(RetryInterceptor())
                                .retryOnConnectionFailure(false)
                                .connectTimeout(10L, TimeUnit.SECONDS)
                                .readTimeout(10L, TimeUnit.SECONDS)
                                .writeTimeout(10L, TimeUnit.SECONDS)
                                .build()
                        }
                    }
                }
                return field
            }

        /**
         * This is never null, because reading mHttpClient builds the client on first access.
         */
        val client: OkHttpClient
            get() = mHttpClient!!
    }
}
