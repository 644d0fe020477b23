/*
 * An OkHttp interceptor that repeats the same request until one attempt succeeds or 30 attempts
 * have run, with no delay between them. A non-2xx response is turned into an IOException, so
 * failed responses and network errors share one retry path.
 */
package com.xiaomi.downloader

import com.xiaomi.appuniverse.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor : Interceptor {

    companion object {
        /**
         * This counts attempts, not retries after the first, so the request goes out at most 30
         * times.
         */
        private const val MAX_HTTP_RETRY_COUNT = 30
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var ioException: IOException? = null
        var response: Response? = null
        val request = chain.request()
        var retryNum = 0
        do {
            var attempt: Response? = null
            try {
                attempt = chain.proceed(request)
                if (attempt.isSuccessful) {
                    return attempt
                } else {
                    response = attempt
                    throw IOException("response error")
                }
            } catch (e: IOException) {
                ioException = e
            }
            // Only attempts 1 to 29 are closed and dropped. After attempt 30 returns a failed
            // response, that response stays open and is returned. If attempt 30 threw instead,
            // response is null and its exception is rethrown.
            retryNum++
            if (retryNum < MAX_HTTP_RETRY_COUNT) {
                attempt?.close()
                response = null
            }
            Log.e(SuperDownload.TAG, "retryNum = $retryNum")
        } while (retryNum < MAX_HTTP_RETRY_COUNT)
        // Hand back the last unsuccessful response if there was one, otherwise rethrow the last error
        return response ?: throw ioException!!
    }
}
