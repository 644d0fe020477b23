/*
 * Declares Retrofit endpoints. Relative paths resolve against the base URL of the Retrofit
 * instance that builds the interface, while @Url arguments replace that base URL outright. Single
 * and Observable methods run when subscribed; Call methods send nothing until the caller runs
 * execute or enqueue. @Tag arguments (ProtocolTag, TimeOutTag) travel on the okhttp Request, where
 * interceptors can read them by type.
 */
package com.xiaomi.appuniverse.common.network.retrofit.api.rx

import com.xiaomi.appuniverse.business_ui.permission.AppPermissionResponse
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfo
import com.xiaomi.appuniverse.common.network.milink.ProtocolTag
import com.xiaomi.appuniverse.common.network.retrofit.api.coroutine.CommonCoroutineServiceApi
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.TimeOutTag
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppBundleInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.CheckJumpDpModel
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HotWordBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PageBody
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SubscribeResult
import com.xiaomi.appuniverse.util.Constants
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Tag
import retrofit2.http.Url

/**
 * The RxJava twin of CommonCoroutineServiceApi: BaseRepository builds it against MARKET_URL_BASE
 * (commonServiceApi) or EXPLORER_MARKET_URL_BASE (explorerCommonServiceApi). Methods that take a
 * full URL (@Url) are called with one of the Constants URLs. Where no path was known (the
 * subscribe, download-record, home-video, game-exposure, jump-check, AI, more-list, invitation and
 * security-token calls), the path is made from the method's name.
 */
interface CommonServiceApi {

    /**
     * appId is substituted into the path. A null downloadChannel leaves that query parameter out.
     * Each refExtraParams entry becomes another query parameter, and Retrofit throws on a null key
     * or value in it.
     */
    @GET("app/id/{appId}")
    fun getAppDetail(
        @Path("appId") appId: String,
        @Query("apiVersion") apiVersion: String,
        @Query("downloadChannel") downloadChannel: String?,
        @Query("ref") ref: String,
        @Query("refPosition") refPosition: String,
        @QueryMap refExtraParams: Map<String, String>,
        @Query("voiceAssistVersion") voiceAssistVersion: String
    ): Single<Response<AppDetail>>

    /**
     * Wrapping the body in Response means a non-2xx status still reaches onSuccess, so callers
     * must check isSuccessful themselves.
     */
    @GET
    fun getAppBundleInfo(@Url url: String, @QueryMap params: Map<String, String>): Single<Response<AppBundleInfo>>

    @GET
    fun getAppVideoInfo(@Url url: String, @QueryMap params: Map<String, String>): Single<Response<AppVideoInfo>>

    @GET
    fun getHotWordInfo(@Url url: String, @QueryMap params: Map<String, String>): Single<Response<HotWordBean>>

    /**
     * The shared path constant must contain an {appId} placeholder, or Retrofit rejects this
     * method when it parses it.
     */
    @GET(CommonCoroutineServiceApi.API_DETAIL_BASICINFO)
    fun getAppDetailBasicInfo(@Path("appId") appId: String, @QueryMap params: Map<String, String>): Single<Response<AppDetailV3>>

    /**
     * All ids travel in one query string, so the caller joins them before the call.
     */
    @POST("subscribe/tabExposure")
    fun exposureGameSubscribeTab(@Query("appIds") appIds: String): Single<Response<JSONObject>>

    @POST("downloadrecord/delete")
    fun deleteDownloadRecord(@Query("appId") appId: String): Single<Response<JSONObject>>

    @GET("featuredV5/homeVideo")
    fun getHomeVideo(): Single<Response<JSONObject>>

    /**
     * The parameters match unsubscribeApp; only the path differs.
     */
    @POST("subscribe/add")
    fun subscribeApp(
        @Query("packageName") packageName: String,
        @Query("ref") ref: String,
        @Query("refs") refs: String,
        @Query("refPosition") refPosition: String,
        @QueryMap refExtraParams: Map<String, String>
    ): Single<Response<SubscribeResult>>

    @POST("subscribe/cancel")
    fun unsubscribeApp(
        @Query("packageName") packageName: String,
        @Query("ref") ref: String,
        @Query("refs") refs: String,
        @Query("refPosition") refPosition: String,
        @QueryMap refExtraParams: Map<String, String>
    ): Single<Response<SubscribeResult>>

    /**
     * There is no Response wrapper here, so a non-2xx status makes the Single fail with an
     * HttpException instead of emitting.
     */
    @GET("checkJumpDp")
    fun getCheckDpData(): Single<CheckJumpDpModel>

    @GET
    fun getResConfigInfo(
        @Url url: String,
        @Tag protocolTag: ProtocolTag,
        @QueryMap params: Map<String, String>
    ): Call<JSONObject>

    @POST
    fun getNeedVerify(
        @Url url: String,
        @Tag protocolTag: ProtocolTag,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Call<JSONObject>

    /**
     * The two tags have different types, so each is stored under its own class on the request. Two
     * tags of the same type would overwrite each other.
     */
    @GET
    fun getDownloadCache(@Url url: String, @Tag protocolTag: ProtocolTag, @Tag timeOutTag: TimeOutTag): Call<JSONObject>

    @GET
    fun getAppInfoCache(
        @Url url: String,
        @Tag protocolTag: ProtocolTag,
        @Tag timeOutTag: TimeOutTag,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Call<ResponseBody>

    @GET("explorer/aiReply")
    fun getAiReply(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Observable<JSONObject>

    @Streaming
    @GET("explorer/aiStreamReply")
    fun getAiStreamReply(
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>,
        @Tag timeOutTag: TimeOutTag
    ): Call<ResponseBody>

    @GET
    fun getAppPermissionInfo(@Url url: String, @QueryMap params: Map<String, String>): Observable<AppPermissionResponse>

    /**
     * This call runs synchronously through execute, and a null rId or refs is left out of the
     * query.
     */
    @GET("recommend/moreList")
    fun getMoreListSync(@Query("rId") rId: String?, @Query("refs") refs: String?): Call<PageBody<Any>>

    /**
     * page and stamp are written into the query as decimal text, next to the entries of params.
     */
    @GET(Constants.RECOMMEND_DOWNLOAD_LIST_URL_V2_PATH)
    fun getDownloadListRecommend(
        @Query("page") page: Int,
        @Query("stamp") stamp: Int,
        @QueryMap params: Map<String, String>
    ): Observable<JSONObject>

    @POST("invitation/code")
    fun getInvitationCode(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Call<JSONObject>

    /**
     * The token request sends its data as the request body, unlike verifyAsscToken below, which
     * sends its data as query parameters.
     */
    @POST("security/asscToken")
    fun getAsscToken(@Body body: JSONObject, @Tag timeOutTag: TimeOutTag): Call<JSONObject>

    @POST("security/verifyAsscToken")
    fun verifyAsscToken(
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>,
        @Tag timeOutTag: TimeOutTag
    ): Call<JSONObject>
}
