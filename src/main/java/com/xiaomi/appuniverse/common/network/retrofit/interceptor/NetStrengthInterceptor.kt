package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.utils.NetStrengthManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the strength of the network (signal type and level, download rate) as query parameters to
 * requests of the paths the experiment lists, so the server can fit its answer to the network.
 */
class NetStrengthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        val whiteList = ExperimentManager.getNetStrengthWhiteList()
        if (whiteList.none { it.isNotEmpty() && path.endsWith(it) }) {
            return chain.proceed(request)
        }
        val urlBuilder = request.url.newBuilder()
        for ((key, value) in NetStrengthManager.getNetStrength()) {
            if (value != null) {
                urlBuilder.setQueryParameter(key, value.toString())
            }
        }
        return chain.proceed(request.newBuilder().url(urlBuilder.build()).build())
    }
}
