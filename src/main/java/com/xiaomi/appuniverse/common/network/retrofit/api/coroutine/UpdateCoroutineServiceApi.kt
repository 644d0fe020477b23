package com.xiaomi.appuniverse.common.network.retrofit.api.coroutine

import kotlinx.coroutines.Deferred
import org.json.JSONObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * The update service; it is built against the update host or, without the update domain, against
 * the market host (BaseCoroutineRepository), so its paths are the same on both.
 */
interface UpdateCoroutineServiceApi {

    /**
     * What is known about the newest version of this app itself.
     */
    @GET(API_MARKET_UPDATE_INFO)
    fun getMarketUpdateInfo(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    companion object {
        const val API_MARKET_UPDATE_INFO = "selfupdate/info"
    }
}
