/*
 * Wraps each OkHttp call: when DownloadLimitSpeedManager reports that the request's encoded path
 * should be limited, limiting starts before the call proceeds. It stops again afterwards only if
 * startLimitSpeed returned true, and the call duration is reported either way.
 */
package com.xiaomi.appuniverse.retrofit.interceptor

import android.os.SystemClock
import com.xiaomi.appuniverse.data.DownloadLimitSpeedManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Limits download speed while requests to selected paths are running and reports their duration.
 */
class LimitSpeedInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val shouldLimitSpeed = DownloadLimitSpeedManager.instance.shouldLimitSpeed(url.encodedPath)
        var stopLimitSpeed = false
        var isSuccess = false

        var startTime = 0L
        try {
            if (shouldLimitSpeed) {
                stopLimitSpeed = DownloadLimitSpeedManager.instance.startLimitSpeed()
            }
            // Timing starts after the limit is set up, so the cost of startLimitSpeed is left out
            // of the reported duration.
            startTime = SystemClock.elapsedRealtime()
            val response = chain.proceed(request)
            isSuccess = response.isSuccessful
            return response
        } finally {
            // Runs even when proceed throws, so a limit that was started is released, and the time
            // is reported with isSuccess still false.
            val endTime = SystemClock.elapsedRealtime()
            if (shouldLimitSpeed && stopLimitSpeed) {
                DownloadLimitSpeedManager.instance.stopLimitSpeed()
            }
            DownloadLimitSpeedManager.instance
                    .tryReportLimitSpeedApiTime(url, (endTime - startTime), shouldLimitSpeed && stopLimitSpeed, isSuccess)
        }
    }
}
