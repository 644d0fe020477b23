/*
 * Wraps another interceptor so that its intercept call is recorded as a named trace section, then
 * returns its response unchanged.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.util.Trace
import okhttp3.Interceptor
import okhttp3.Response

class TracedInterceptor(private val wrappedInterceptor: Interceptor) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The section name is the wrapped class's simple name, for example
        // "TimeoutInterceptor.intercept".
        Trace.beginSection("${wrappedInterceptor::class.java.simpleName}.intercept")
        val response = wrappedInterceptor.intercept(chain)
        Trace.endSection()

        return response
    }
}
