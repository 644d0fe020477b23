/*
 * Builds OkHttp clients and Retrofit service proxies that share one connection pool, dispatcher,
 * DNS resolver and protocol list, all held by this singleton. The init block builds an SSL socket
 * factory from the platform trust manager. It then registers a network-change listener that
 * empties the shared pool. Both steps sit in one try, so a KeyManagementException leaves the SSL
 * fields null and skips the listener. getServiceApi goes through the cached builder of
 * createClientBuilder, builds a client and wraps it in Retrofit. createNewConnection sends a HEAD
 * request whose result is ignored, so a connection to the host is opened in the shared pool.
 */
package com.xiaomi.appuniverse.common.network.retrofit

import android.util.Log

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.xiaomi.appuniverse.common.network.milink.ProtocolTag
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.EnsureInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.HeaderInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.HttpLogger
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.NetStrengthInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.ParamConfig
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.ParameterInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.RetryInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.ThrowableInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.TimeoutInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.TracedInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.UserBehaviorInterceptor
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.progress.DownloadProgressInterceptor
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.receiver.NetworkMonitor
import com.xiaomi.appuniverse.retrofit.interceptor.LimitSpeedInterceptor
import com.xiaomi.appuniverse.util.Constants

import java.io.IOException
import java.security.KeyManagementException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.Dispatcher
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.brotli.BrotliInterceptor
import okhttp3.internal.asFactory
import okhttp3.internal.platform.Platform
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

object NetworkManager {

    private const val TAG = "NetworkManager"

    /**
     * All three timeouts are in seconds and are applied last in createNewClientBuilder.
     */
    @JvmStatic
    val connectionTimeout = 10L // 10s
    @JvmStatic
    val readTimeout = 10L // 10s
    @JvmStatic
    val writeTimeout = 10L // 10s
    /**
     * Filled only by the init block; it stays null when SSL setup throws, and the SSL factory is
     * then skipped.
     */
    var trustManager: X509TrustManager? = null
    var sslSocketFactory: SSLSocketFactory? = null
    /**
     * Cached by createClientBuilder and shared by every caller; changes made to it affect all
     * clients built from it later.
     */
    var builder: OkHttpClient.Builder? = null

    /**
     * One resolver instance is passed to every builder, so all clients resolve hosts the same way.
     */
    val dns = HttpDns()

    //设置连接池
    val connectionPool = ConnectionPool()

    /**
     * One dispatcher is shared by all clients built here, so its concurrency limits apply across
     * all of them.
     */
    val dispatcher = Dispatcher()

    //  优先级 HTTP_2 > HTTP_1_1 > QUIC
    val protocols: List<Protocol> = listOf(Protocol.HTTP_2, Protocol.HTTP_1_1, Protocol.QUIC)

    init {
        try {
            // 使用平台默认的TrustManager创建SSLSocketFactory
            trustManager = Platform.get().platformTrustManager()
            val sslContext = Platform.get().newSSLContext()
            // Null key managers and a null random source let the provider use its defaults; only
            // the trust manager is supplied.
            sslContext.init(null, arrayOf(trustManager), null)
            sslSocketFactory = sslContext.socketFactory

            // 监听网络切换，重置连接池
            NetworkMonitor.registerNetworkListener(object : NetworkMonitor.NetworkChangeListener {
                // evictAll closes the idle pooled connections, so later requests open sockets on
                // the new network instead of reusing old ones.
                override fun onNetworkChanged(state: Int) {
                    // 清除连接池
                    connectionPool.evictAll()
                }
            })
        } catch (e: KeyManagementException) {
            // The error is only logged; the object still initializes, and clients keep OkHttp's
            // default TLS setup.
            com.xiaomi.appuniverse.util.Log.w(TAG, "NetworkManager KeyManagementException ${Log.getStackTraceString(e)}")
        }
    }

    @JvmStatic
    @JvmOverloads
    fun createNewClientBuilder(downloadChannelName: String? = null): OkHttpClient.Builder {
        // Allowing both plain http and TLS connections with the compatible cipher and version set.
        val specs = listOf(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)

        // Application interceptors run in the order they are added, so ThrowableInterceptor wraps
        // the whole chain, and everything added after RetryInterceptor runs inside it.
        val builder = OkHttpClient.Builder()
                .connectionSpecs(specs)
                .protocols(protocols)
                .connectionPool(connectionPool)
                .dispatcher(dispatcher)
                .dns(dns)
                .addInterceptor(ThrowableInterceptor())
                .addInterceptor(BrotliInterceptor)
                .addInterceptor(TimeoutInterceptor())
                .addInterceptor(EnsureInterceptor())
                .addInterceptor(TracedInterceptor(UserBehaviorInterceptor()))
                .addInterceptor(NetStrengthInterceptor())
                .addInterceptor(TracedInterceptor(RetryInterceptor()))
                .addNetworkInterceptor(LimitSpeedInterceptor())
                .eventListenerFactory(TraceEventListenerFactory(true))
                .retryOnConnectionFailure(true)

        // HeaderInterceptor is added both as a network and as an application interceptor, so it
        // runs at both levels.
        builder.addNetworkInterceptor(TracedInterceptor(HeaderInterceptor()))
        builder.addInterceptor(TracedInterceptor(HeaderInterceptor()))
        builder.addInterceptor(TracedInterceptor(ParameterInterceptor()))
        // Only set when the init block succeeded; otherwise the builder keeps the platform
        // default.
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory!!, trustManager!!)
        }
        downloadChannelName?.let {
            // Only download clients get the progress network interceptor, keyed by the channel
            // name.
            builder.addNetworkInterceptor(TracedInterceptor(DownloadProgressInterceptor(it)))
        }
        // Full body logging is added only in debug mode and never on download clients, so download
        // bodies are not logged.
        if (com.xiaomi.appuniverse.util.Log.sEnableDebug && downloadChannelName == null) {
            val logging = HttpLoggingInterceptor(HttpLogger())
            logging.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(logging)
        }
        // The builder is returned unbuilt so callers can still change settings, as
        // createNewConnection does.
        return builder.connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
    }

    @JvmStatic
    @JvmOverloads
    fun createClientBuilder(downloadChannelName: String? = null): OkHttpClient.Builder {
        // Only the first call builds; later calls return the same builder whatever channel they
        // pass. For example, a first call with null and a second with "dl" both get a builder
        // without the download progress interceptor.
        if (builder == null) {
            builder = createNewClientBuilder(downloadChannelName)
        }
        return builder!!
    }

    private fun getRetrofit(params: NetworkParam, client: OkHttpClient, apiBaseUrl: String): Retrofit {
        // Retrofit tries converter factories in the order they are added, so
        // JsonObjConverterFactory gets the first chance and Moshi handles the rest. useCoroutine
        // chooses between the coroutine and RxJava2 call adapters.
        return Retrofit.Builder()
                .client(client)
                .baseUrl(apiBaseUrl)
                .addConverterFactory(JsonObjConverterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(if (params.useCoroutine) CoroutineCallAdapterFactory() else RxJava2CallAdapterFactory.create())
                .build()
    }

    /**
     * Uses a fresh builder, not the cached one. It still shares the pool, so the opened connection
     * can be reused by every other client.
     */
    fun createNewConnection(scheme: String = "https://", host: String = "explorer.appstore.example") {
        // client 所有请求共用连接池
        val client = createNewClientBuilder()
                // 不监控
                .eventListenerFactory(EventListener.NONE.asFactory())
                .build()

        // A bodiless HEAD request, tagged under the ProtocolTag class key.
        val request = Request.Builder()
                .url("$scheme$host/favicon.ico")
                .tag(ProtocolTag::class.java, ProtocolTag.OKHTTP)
                .head()
                .build()
        // Runs asynchronously on the shared dispatcher; both callbacks are empty, so success and
        // failure look the same to the caller.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // 仅用于预建连接，忽略结果
            }

            override fun onResponse(call: Call, response: Response) {
                // 仅用于预建连接，忽略结果
            }
        })
    }

    /**
     * 支持更新域名时，预先建立与更新域名的连接
     */
    fun createPreUpdateConnectionIfNeed() {
        val config = ClientConfig.get()
        // The connection is opened only when the client config says update domains are supported.
        if (config.isSupportUpdateDomain) {
            createNewConnection(
                host = "updateinfo.appstore.example"
            )
        }
    }

    fun <T> getServiceApi(
            clazz: Class<T>,
            baseUrl: String = Constants.MARKET_URL_BASE,
            paramConfig: ParamConfig = ParamConfig(),
            networkParam: NetworkParam = NetworkParam()): T {
        // client 所有请求共用连接池
        val client = createClientBuilder(networkParam.downloadChannelName).build()
        // Each call builds a new OkHttpClient and Retrofit instance, but they share the pool,
        // dispatcher and DNS held here.
        return getRetrofit(networkParam, client, baseUrl).create(clazz)
    }
}
