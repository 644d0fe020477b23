/*
 * Passes the request on, and when anything below it throws, reports the failure as an analytics
 * event and rethrows it as an IOException.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.ClientConfig
import java.io.IOException
import java.util.HashMap
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ThrowableInterceptor : Interceptor {

    private fun trackNetErrorEvent(request: Request, throwable: Throwable) {
        val config = ClientConfig.get()
        // Reporting is off unless uploadOkHttpErrorSwitch is set in the client config, and the
        // throwable is rethrown either way.
        if (!config.uploadOkHttpErrorSwitch) {
            return
        }

        val map = HashMap<String, Any?>()
        map.put("url", request.url.encodedPath)

        val message = throwable.stackTraceToString()
        val list = message.split('\n')
        // The first line of the stack trace text holds the exception class and message and serves
        // as a short title; the full trace goes in error_message.
        map.put("error_title", list[0])

        map.put("error_message", message)

        OneTrackAnalyticUtils.trackEvent("request", map)
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request();

        try {
            return chain.proceed(request)
        } catch (e: Throwable) {
            trackNetErrorEvent(request, e)

            // A non-IO throwable is replaced by an IOException carrying only its message, so
            // callers see one exception type.
            when (e) {
                is IOException -> throw e
                else -> throw IOException(e.message)
            }
        }
    }

}
