package com.xiaomi.appuniverse.common.network.retrofit.api.coroutine

import kotlinx.coroutines.Deferred
import org.json.JSONObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * The reverse ad service on the Nile host: the ads a web or native reverse ad page shows and the
 * extra information of one ad.
 */
interface NileCoroutineServiceApi {

    @GET(API_REVERSE_AD_EXT_INFO)
    fun getReverseAdExtInfo(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_WEB_REVERSE_AD_INFO)
    fun getWebReverseAdInfo(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    @GET(API_WEB_REVERSE_AD_LIST)
    fun getWebReverseAdList(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Deferred<Response<JSONObject>>

    companion object {
        const val API_REVERSE_AD_EXT_INFO = "reverseAd/extInfo"

        const val API_WEB_REVERSE_AD_INFO = "reverseAd/web/info"

        const val API_WEB_REVERSE_AD_LIST = "reverseAd/web/list"
    }
}
