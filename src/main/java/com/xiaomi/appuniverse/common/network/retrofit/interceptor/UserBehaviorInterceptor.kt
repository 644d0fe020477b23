/*
 * Appends the cached click, install and recent-search values to requests whose encoded path
 * matches a URL pattern in the current experiment's report list. Requests that do not match pass
 * through untouched. GET requests receive the values as query parameters and POST requests as form
 * fields. Other methods are rebuilt with their original body and URL.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.business_ui.search.SearchKeyHelper
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.UserBehaviorOneTrackRecord
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionException
import com.xiaomi.appuniverse.common.utils.UrlUtil
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class UserBehaviorInterceptor : Interceptor {
    /**
     * Returns null if the URL cannot be parsed. The values are added as already encoded, so they
     * must be encoded before they are stored in the caches.
     */
    private fun addGetHeader(originUrl: String): HttpUrl.Builder? {
        return originUrl.toHttpUrlOrNull()?.newBuilder()?.apply {
            val clickCache = UserBehaviorOneTrackRecord.getClickCache()
            if(clickCache.isNotEmpty()){
                this.addEncodedQueryParameter("s_click",clickCache)
            }
            val installCache = UserBehaviorOneTrackRecord.getInstallCache()
            if (installCache.isNotEmpty()){
                this.addEncodedQueryParameter("s_install",installCache)
            }
            val queryCache = SearchKeyHelper.getInstance().recentSearchKeysV2
            if (queryCache.isNotEmpty()){
                this.addEncodedQueryParameter("s_query",queryCache)
            }
        }
    }

    /**
     * Copies every field of an existing form body in order, then appends the cache fields; for
     * example, a=1 plus a click cache "x" gives a=1&s_click=x. A POST body that is not a form is
     * dropped, so only the cache fields are sent.
     */
    private fun addPostParams(originRequest: Request): FormBody.Builder {
        val result = FormBody.Builder()
        (originRequest.body as? FormBody)?.apply {
            for (i in 0 until size){
                result.add(name(i), value(i))
            }
        }
        // Each cache field is added only when its value is non-empty, the same rule used for GET.
        val clickCache = UserBehaviorOneTrackRecord.getClickCache()
        if(clickCache.isNotEmpty()){
            result.add("s_click",clickCache)
        }
        val installCache = UserBehaviorOneTrackRecord.getInstallCache()
        if (installCache.isNotEmpty()){
            result.add("s_install",installCache)
        }
        val queryCache = SearchKeyHelper.getInstance().recentSearchKeysV2
        if (queryCache.isNotEmpty()){
            result.add("s_query",queryCache)
        }
        return result
    }

    /**
     * Returns false for a null or empty path, or when there is no experiment list or report list;
     * otherwise any single pattern match is enough.
     */
    private fun isShouldReportCache(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val isHit = ExperimentManager.getExperimentList()?.reportUrlList?.any {
            UrlUtil.isHitWhiteList(url, it)
        } == true
        return isHit
    }
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var url = request.url.toString()
        // Checks run in order: an empty URL throws URL_ERROR, and a path that does not match
        // forwards the original request unchanged.
        when(true){
            (url.isEmpty()) -> throw ConnectionException(Connection.NetworkError.URL_ERROR)
            !isShouldReportCache(request.url.encodedPath) ->{
                return chain.proceed(request)
            }
            else -> {}
        }
        // The body is kept as it is unless the method is POST; for GET only the URL changes.
        val newBody = run {
            var tmp = request.body
            if ("GET" == request.method) {
                url = addGetHeader(url)?.build().toString()
            } else if ("POST" == request.method) {
                tmp = addPostParams(request).build()
            }
            tmp
        }

        // The original method is passed again so that only the body and URL change.
        val newRequest =
            request.newBuilder().method(request.method, newBody).url(url).build()
        return (chain.proceed(newRequest))
    }


}
