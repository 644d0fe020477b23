/*
 * Supplies lazily built coroutine Retrofit service interfaces and a helper that turns an awaited
 * response into its body or an exception. Each service is created by NetworkManager.getServiceApi
 * on first access, with a fresh ParamConfig and a NetworkParam flagged for coroutines. It is then
 * reused for the life of the repository instance. Subclasses call doCoroutineRequest from a
 * suspend function with a Deferred obtained from one of these services.
 */
package com.xiaomi.appuniverse.common.network.retrofit.repository

import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionException
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager
import com.xiaomi.appuniverse.common.network.retrofit.NetworkParam
import com.xiaomi.appuniverse.common.network.retrofit.api.coroutine.CommonCoroutineServiceApi
import com.xiaomi.appuniverse.common.network.retrofit.api.coroutine.NileCoroutineServiceApi
import com.xiaomi.appuniverse.common.network.retrofit.api.coroutine.UpdateCoroutineServiceApi
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.ParamConfig
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.Deferred
import retrofit2.Response

open class BaseCoroutineRepository {
    private val TAG = "BaseCoroutineRepository"

    /**
     * This getter needs a different JVM name because the property below already compiles to a
     * getter with the same signature.
     */
    @JvmName("commonCoroutineServiceApiApi")
    fun getCommonCoroutineServiceApi(): CommonCoroutineServiceApi = commonCoroutineServiceApi

    val commonCoroutineServiceApi: CommonCoroutineServiceApi by lazy {
        NetworkManager.getServiceApi(
                CommonCoroutineServiceApi::class.java, Constants.MARKET_URL_BASE,
                ParamConfig(), NetworkParam(isCoroutine = true))
    }

    @JvmName("nileCoroutineServiceApiApi")
    fun getNileCoroutineServiceApi(): NileCoroutineServiceApi = nileCoroutineServiceApi

    val nileCoroutineServiceApi: NileCoroutineServiceApi by lazy {
        NetworkManager.getServiceApi(
                NileCoroutineServiceApi::class.java, Constants.NILE_URL_BASE_CN,
                ParamConfig(), NetworkParam(isCoroutine = true))
    }

    @JvmName("updateCoroutineServiceApiApi")
    fun getUpdateCoroutineServiceApi(): UpdateCoroutineServiceApi = updateCoroutineServiceApi

    val updateCoroutineServiceApi: UpdateCoroutineServiceApi by lazy {
        NetworkManager.getServiceApi(
                UpdateCoroutineServiceApi::class.java, Constants.UPDATE_URL_BASE,
                ParamConfig(), NetworkParam(isCoroutine = true))
    }

    @JvmName("oldUpdateCoroutineServiceApiApi")
    fun getOldUpdateCoroutineServiceApi(): UpdateCoroutineServiceApi = oldUpdateCoroutineServiceApi

    /**
     * Same interface as updateCoroutineServiceApi, but pointed at the market base URL instead of
     * the update base URL.
     */
    val oldUpdateCoroutineServiceApi: UpdateCoroutineServiceApi by lazy {
        NetworkManager.getServiceApi(
                UpdateCoroutineServiceApi::class.java, Constants.MARKET_URL_BASE,
                ParamConfig(), NetworkParam(isCoroutine = true))
    }

    protected suspend fun <T> doCoroutineRequest(request: Deferred<Response<T>>): T {
        val result = request.await()
        // Any non-2xx status, such as 404 or 500, ends here with a NETWORK_ERROR
        // ConnectionException. Callers get the same error as for a missing body.
        if (!result.isSuccessful) {
            Log.e(TAG, "response is not successful!")
            throw ConnectionException(Connection.NetworkError.NETWORK_ERROR)
        }

        // A 2xx reply with no body, such as a 204, also throws, so a normal return always carries
        // a non-null body.
        return result.body() ?: run {
            Log.e(TAG, "response body is NULL!")
            throw ConnectionException(Connection.NetworkError.NETWORK_ERROR)
        }
    }
}
