/*
 * An OkHttp interceptor that first tries to send each request through a Cronet engine and
 * otherwise hands it to the rest of the OkHttp chain. intercept rewrites two known hosts, then
 * requestWithCronet builds a Cronet UrlRequest, starts it and blocks until CronetUrlReqCallback
 * finishes, while RequestCallbackImpl keeps a CronetTimeout armed during the transfer. A non-2xx
 * status or any error in that path becomes ConnectionException. intercept catches it and calls
 * chain.proceed with the original request. Outcomes of both paths go to OneTrackAnalyticUtils, but
 * only when the user agreement allows network use, the Cronet sample hits and CronetManager flags
 * the path.
 */
package com.xiaomi.appuniverse.common.network.quic

import android.os.SystemClock

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionException
import com.xiaomi.appuniverse.common.network.retrofit.MarketApiMonitorEventListener
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.RetryInfo
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.RetryInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.TimeOutTag
import com.xiaomi.appuniverse.common.utils.UrlUtil
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UserAgreement

import java.io.IOException
import java.util.HashMap
import java.util.concurrent.Executors

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response

import okio.f

import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest

class CronetInterceptor : Interceptor {
    companion object {
        private val TAG = CronetInterceptor::class.java.simpleName

        private const val CONTENT_TYPE = "Content-Type"
        private const val ACCEPT_ENCODING = "accept-encoding"

    }

    /**
     * A cached pool shared by every request from this interceptor; it runs both the Cronet
     * callback and the upload data provider, adding threads on demand.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * Swaps api-one.example for q-api-one.example and api-two.example for q-api-two.example,
     * keeping everything else in the URL; any other host returns the same Request unchanged. Only
     * the Cronet attempt uses the result, because the fallback in intercept proceeds with the
     * original request.
     */
    private fun buildNewRequest(request: Request): Request {
        if (request.url().host() == "api-one.example") {
            val newUrl = request.url().newBuilder().host("q-api-one.example").build()
            return request.newBuilder().url(newUrl).build()
        }

        if (request.url().host() == "api-two.example") {
            val newUrl = request.url().newBuilder().host("q-api-two.example").build()
            return request.newBuilder().url(newUrl).build()
        }

        return request
    }

    @Throws(ConnectionException::class, IOException::class)
    private fun buildRequest(request: Request, callback: UrlRequest.Callback): UrlRequest {
        val url = request.url().toString()
        // Both guards throw ConnectionException, so a missing engine or builder counts as a Cronet
        // failure and intercept falls back to OkHttp.
        val cronetEngine = CronetManager.getInstance().cronetEngine
                ?: throw ConnectionException(Connection.NetworkError.CRONET_ERROR,
                        "requestBuilder is null")
        val requestBuilder = cronetEngine.newUrlRequestBuilder(url, callback, executor) ?: throw ConnectionException(Connection.NetworkError.CRONET_ERROR,
                "requestBuilder is null")
        requestBuilder.setHttpMethod(request.method())

        // Every header is copied except accept-encoding, which is matched case-insensitively, so
        // any accept-encoding set on the OkHttp request never reaches Cronet.
        request.headers()
                .filter { !ACCEPT_ENCODING.equals(it.first, ignoreCase = true) }
                .forEach {
                    requestBuilder.addHeader(it.first, it.second)
                }

        // Content-Type is taken from the body rather than the header list because the body carries
        // it; a body with no content type adds no header.
        if (request.body() != null) {
            val contentType: MediaType? = request.body()!!.contentType()

            if (contentType != null) {
                requestBuilder.addHeader(CONTENT_TYPE, contentType.toString())
            }

            // The whole body is written into f before the request is built, and the t() result of
            // f is given to UploadDataProviders.create.
            val body: okio.f = f()

            request.body()!!.writeTo(body)

            requestBuilder.setUploadDataProvider(UploadDataProviders.create(body.t()), executor)
        }

        return requestBuilder.build()
    }

    @Throws(ConnectionException::class)
    private fun requestWithCronet(request: Request, chain: Interceptor.Chain): Response {
        // These are the defaults the finally block reports: code -1 means no response was read,
        // and isSuccess stays false unless a response is.
        var code: Int = -1
        var message: String = "Success"
        var isSuccess: Boolean = false
        // Cleared only on the early-return path for non-final attempts, so those attempts are
        // never reported.
        var shouldReport = true
        // Used as the start time only when the request carries no RetryInfo; otherwise the
        // reported duration runs from RetryInfo.startTime and so spans every attempt.
        val requestTimeout = SystemClock.elapsedRealtime()
        val retryInfo = request.tag(RetryInfo::class.java)
        val cronetTimeout = CronetTimeout()
        val tag = request.tag(TimeOutTag::class.java)

        //埋点标识cronet请求
        var httpEventListener: MarketApiMonitorEventListener? = null
        // Reads the call's eventListener field by reflection to mark the monitor listener as a
        // Cronet request. Any failure, including a missing field, only logs, and a listener of
        // another type leaves httpEventListener null.
        try {
            val field = chain.call().javaClass.getDeclaredField("eventListener")
            field.isAccessible = true
            val obj = field.get(chain.call())
            httpEventListener = if (obj is MarketApiMonitorEventListener) {
                obj
            } else {
                null
            }
            httpEventListener?.let { it.cronetRequest = true }
        } catch (e: Exception) {
            Log.i(TAG, "field reflect error : ${e.message}")
        }
        val callback = CronetUrlReqCallback(request, chain.call(), RequestCallbackImpl(cronetTimeout, tag), httpEventListener)

        try {
            val requestBuilder = buildRequest(request, callback)
            // The timeout receives the UrlRequest and its connect timeout before start(). A
            // TimeOutTag value takes precedence over NetworkManager's default.
            cronetTimeout.setUrlRequest(requestBuilder)

            cronetTimeout.connectTimeout = tag?.connectTimeout
                    ?: NetworkManager.getConnectionTimeout()
            requestBuilder.start()

            // Blocks this thread until the callback reports completion, while the callback itself
            // runs on executor.
            val response = callback.waitForFinish()

            code = response.code()
            isSuccess = response.isSuccessful

            if (isSuccess) {
                return response
            } else {
                // A non-2xx response is turned into ConnectionException so the catch below handles
                // it like any other error.
                throw ConnectionException(Connection.NetworkError.CRONET_ERROR,
                        "code is : ${response.code()},message is ${response.message()}")
            }
        } catch (e: Exception) {
            // A request without RetryInfo counts as the final attempt, because retryNum then
            // equals MAX_RETRY_COUNT.
            val retryNum = retryInfo?.retryNum ?: RetryInterceptor.MAX_RETRY_COUNT
            // For example, were MAX_RETRY_COUNT 3, retryNum 0 or 1 returns callback.response and
            // intercept does not fall back. retryNum 2 records the message and throws, which sends
            // intercept to OkHttp.
            val maxDefaultRetry = RetryInterceptor.MAX_RETRY_COUNT

            // not the last attempt: hand back the callback's response without reporting
            if (retryNum < maxDefaultRetry - 1) {
                shouldReport = false
                return callback.response
            }

            isSuccess = false
            message = e.message.toString()
            throw ConnectionException(Connection.NetworkError.CRONET_ERROR, e.message)
        } finally {
            // Runs after a success and after a final failure. The protocol is read from
            // callback.response even when the request failed.
            if (shouldReport) {
                reportCronetResult(request.url(), isSuccess, code, message,
                        SystemClock.elapsedRealtime() - (retryInfo?.startTime
                                ?: requestTimeout), callback.response.protocol().name, "Cronet")
            }
        }
    }

    /**
     * Only ConnectionException triggers the fallback; any other exception propagates to the caller
     * unreported.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        var usedOkHttp = false
        var okHttpResponse: Response? = null
        val request = chain.request()
        val requestTime = SystemClock.elapsedRealtime()

        try {
            val newRequest = buildNewRequest(request)
            val response = requestWithCronet(newRequest, chain)

            if (MarketUtils.DEBUG_NETWORK) {
                Log.i(TAG, "Network time Cronet = ${SystemClock.elapsedRealtime() - requestTime} url = ${newRequest.url().encodedPath()}")

            }

            return response;
        } catch (e: ConnectionException) {
            Log.e(TAG, "cronet request error : ${e.message}")
            usedOkHttp = true
            okHttpResponse = chain.proceed(request)
            return okHttpResponse
        } finally {
            // report only when the request fell back to OkHttp
            if (usedOkHttp) {
                // If proceed threw before okHttpResponse was assigned, the public overload reports
                // failure with code -1, a null message and an empty protocol.
                val retryInfo = request.tag(RetryInfo::class.java)

                reportCronetResult(request.url(), okHttpResponse,
                        SystemClock.elapsedRealtime() - (retryInfo?.startTime ?: requestTime), "Cronet_OkHttp")
            }
        }
    }

    /**
     * Unpacks a possibly null Response into the fields the private overload reports, defaulting to
     * a failed call with code -1.
     */
    fun reportCronetResult(httpUrl: HttpUrl, response: Response?, callTime: Long, connectProtocol: String) {
        val isCallSuccess = response?.isSuccessful ?: false
        val code: Int = response?.code() ?: -1
        val msg: String? = response?.message()
        val protocol: String = response?.protocol()?.name ?: ""

        reportCronetResult(httpUrl, isCallSuccess, code, msg, callTime, protocol, connectProtocol)
    }

    private fun reportCronetResult(httpUrl: HttpUrl,
                                   isCallSuccess: Boolean,
                                   httpCode: Int,
                                   msg: String?,
                                   callTime: Long, protocol: String, connectProtocol: String) {
        // Nothing is sent unless all three checks pass: network use is allowed, the Cronet sample
        // is hit, and CronetManager marks the encoded path for Cronet.
        if (UserAgreement.allowConnectNetwork()) {
            if (MarketUtils.isCronetSampleHit()) {
                val isNeedReport = CronetManager.getInstance().urlShouldUseCronet(httpUrl.encodedPath())

                if (!isNeedReport) {
                    return
                }
                val trackParams = HashMap<String, Any?>()

                // The connectivity flags are read when the report is built, not when the request
                // was made.
                val available = ConnectivityManagerCompat.isAvailable()
                val connected = ConnectivityManagerCompat.isConnected()
                val connectedCompat = ConnectivityManagerCompat.isConnectedCompat()

                val path = UrlUtil.getReportUrlPath(httpUrl)

                trackParams.apply {
                    // Keys are sent exactly as spelled, including sever_time and is_forground, so
                    // renaming one changes the analytics event.
                    put("sever_time", callTime)
                    put("connect_protocol", connectProtocol)
                    put("result", isCallSuccess)
                    put("message", msg)
                    put("is_available", available)
                    put("is_connected", connected)
                    put("code", httpCode)
                    put("path", path)
                    put("is_connected_compat", connectedCompat)
                    put("cronet_ver_code", CronetManager.getInstance().cronetVersion)
                    put("request_protocol", protocol)

                    put("is_forground", ActivityMonitor.isApplicationForeground())
                }

                if (MarketUtils.DEBUG_NETWORK) {
                    Log.i(TAG, """
                sever_time            = $callTime
                connect_protocol     = $connectProtocol
                result      = $isCallSuccess
                message              = $msg
                is_available         = $available
                is_connected         = $connected
                code                 = $httpCode
                path           = $path
                is_connected_compat  = $connectedCompat
                cronet_ver_code              = ${CronetManager.getInstance().cronetVersion}
                request_protocol     = $protocol
                is_forground         = ${ActivityMonitor.isApplicationForeground()}
                """.trimIndent())
                }

                OneTrackAnalyticUtils.trackEvent("request", trackParams)
            }
        }
    }

    /**
     * Keeps a CronetTimeout in step with one request. Each start and each completed read resets
     * the read timeout to the TimeOutTag value or NetworkManager's default, and cancel, completion
     * and failure remove pending timeout messages.
     */
    class RequestCallbackImpl(val timeout: CronetTimeout, private val timeOutTag: TimeOutTag?) : CronetUrlReqCallback.RequestCallback {
        override fun onCancel() {
            timeout.removeAllMessage()
        }

        override fun onStart() {
            timeout.readTimeout = timeOutTag?.readTimeout
                    ?: NetworkManager.getReadTimeout()
        }

        override fun onReadCompleted() {
            timeout.readTimeout = timeOutTag?.readTimeout
                    ?: NetworkManager.getReadTimeout()
        }

        override fun onComplete() {
            timeout.removeAllMessage()
        }

        override fun onFail() {
            timeout.removeAllMessage()
        }

    }
}
