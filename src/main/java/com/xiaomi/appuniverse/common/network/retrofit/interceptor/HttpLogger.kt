package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.util.Log
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Writes OkHttp's request and response log lines to the app log (debug builds add the logging
 * interceptor).
 */
class HttpLogger : HttpLoggingInterceptor.Logger {

    override fun log(message: String) {
        Log.d(TAG, message)
    }

    companion object {
        private const val TAG = "HttpLogger"
    }
}
