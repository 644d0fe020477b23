/*
 * Sets the connect, write and read timeouts for each call before it goes down the OkHttp chain. A
 * TimeOutTag attached to the request wins. Without one, the app's foreground state picks between
 * NetworkManager defaults and a fixed 30-second profile. Values are applied in seconds after
 * conversion to Int.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.util.ActivityMonitor
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

class TimeoutInterceptor : Interceptor {

    /**
     * Used while the app is in the background: connect, read and write are each 30 seconds.
     */
    private val bgTimeOutTag: TimeOutTag = TimeOutTag(30, 30, 30) // 30s

    /**
     * The default arguments are evaluated once, when this interceptor is built, so later changes
     * to NetworkManager timeouts are not seen here.
     */
    private val defaultTimeOutTag: TimeOutTag = TimeOutTag()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Finds a tag only if the caller attached one under the TimeOutTag class key on the
        // Request builder; otherwise the result is null.
        var timeOutTag = request.tag(TimeOutTag::class.java)

        // 未设置超时时间则判定前后台使用默认值
        if (timeOutTag !is TimeOutTag) {
            timeOutTag =
                if (ActivityMonitor.isApplicationForeground()) defaultTimeOutTag else bgTimeOutTag
        }

        // The adjusted chain applies only to this proceed call and the interceptors after it, not
        // to other requests.
        return chain.withConnectTimeout(timeOutTag.connectTimeout.toInt(), TimeUnit.SECONDS)
            .withWriteTimeout(timeOutTag.writeTimeout.toInt(), TimeUnit.SECONDS)
            .withReadTimeout(timeOutTag.readTimeout.toInt(), TimeUnit.SECONDS)
            .proceed(request)
    }
}
