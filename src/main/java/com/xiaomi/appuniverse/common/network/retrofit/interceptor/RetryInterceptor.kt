/*
 * Retries a request for up to MAX_RETRY_COUNT attempts, and treats a non-successful response like
 * a thrown IOException. One RetryInfo is created per call. It is attached to every attempt as a
 * request tag and to the current thread, so later interceptors see the same retry count.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Log
import java.io.IOException
import kotlin.math.max
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var response: Response? = null
        val request = chain.request()
        var e: IOException? = null
        val data = RetryInfo()
        sThreadLocal.set(data)

        do {
            try {
                // Each attempt rebuilds the request with the same RetryInfo tag.
                response = chain.proceed(request.newBuilder().tag(RetryInfo::class.java, data).build())

                // The last attempt's answer goes back open, so its error reaches the caller.
                if (response.isSuccessful || data.retryNum + 1 >= MAX_RETRY_COUNT) {
                    return response
                } else {
                    response?.close()
                    response = null
                    throw IOException("response error")
                }
            } catch (ex: IOException) {
                e = ex
            }
            // Example with a count of 3: attempts run with retryNum 0, 1 and 2. The third returns
            // its response even if it failed, and an exception on it is rethrown after the loop.
            data.retryNum++
            Log.e(TAG, "threadId = ${Thread.currentThread().id}, localRetryNum = " + data.retryNum)
        } while (data.retryNum < MAX_RETRY_COUNT)

        if (response != null) {
            return response
        }

        throw (e)!!
    }

    companion object {

        private const val TAG = "RetryInterceptor"

        /**
         * Read once when the companion loads. A configured count below 1 still gives one attempt.
         */
        val MAX_RETRY_COUNT = max(ClientConfig.get().connectionTryCount, 1)

        private val sThreadLocal = ThreadLocal<RetryInfo>()
    }
}
