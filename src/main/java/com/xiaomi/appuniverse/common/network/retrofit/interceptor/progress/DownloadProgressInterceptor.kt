/*
 * When a channel name is given, replaces the response body with one that reports read progress to
 * that channel. Without a name, the response is returned as received.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor.progress

import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionException
import okhttp3.Interceptor
import okhttp3.Response

class DownloadProgressInterceptor(private val downloadChannelName: String?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        return downloadChannelName?.let {
            val body =
                response.body ?: throw ConnectionException(Connection.NetworkError.RESULT_ERROR)
            val newBody = DownloadProgressResponseBody(body, downloadChannelName)
            response.newBuilder().body(newBody).build()
        } ?: response
    }
}
