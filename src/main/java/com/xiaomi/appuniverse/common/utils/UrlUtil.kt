/*
 * Prepares request data for reporting and matches URLs against patterns. dealReportParams flattens
 * a parameter map into one non-null map, and it expands a JSON string held under the key
 * "reportParams". getNameFromUrl and isHitWhiteList split URL strings on "/". getReportUrlPath
 * reduces an OkHttp URL to the encoded path of the first known endpoint it matches.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.Log
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object UrlUtil {

    @JvmStatic
    fun dealReportParams(originParams: Map<String, Any?>?): HashMap<String, Any>? {
        if (originParams == null) {
            return null
        }
        val reportParams: HashMap<String, Any> = HashMap()
        originParams.keys.forEach { key ->
            var value = originParams[key]
            // The entries of the nested JSON object are merged in at the top level, and the
            // "reportParams" key itself is dropped. If a nested key matches an outer key,
            // whichever is written later wins, so the map's iteration order decides.
            if (key == "reportParams") {
                // A null or malformed value only loses the nested entries. The error is logged and
                // the loop continues with the other keys.
                try {
                    val reportParamsObj = JSONObject(value?.toString() ?: "")
                    reportParamsObj.keys().forEach { reportKey ->
                        reportParams[reportKey] = reportParamsObj.get(reportKey) ?: ""
                    }
                } catch (t: Exception) {
                    Log.e("", t.message, t)
                }
            } else {
                reportParams[key] = value ?: ""
            }
        }
        return reportParams
    }

    @JvmStatic
    fun getNameFromUrl(url: String?): String? {
        if (url == null) return null
        // Everything after the first "/" is returned. For example, "a/b/c" gives "b/c", "a/" gives
        // "", and a string with no slash gives null.
        val index = url.indexOf("/")
        if (index < 0 || index >= url.length) return null
        return url.substring(index + 1, url.length)
    }

    @JvmStatic
    fun isHitWhiteList(url: String, whiteUrl: String): Boolean {
        val urlArray = url.split("/")
        val whiteUrlArray = whiteUrl.split("/")
        if (urlArray.size != whiteUrlArray.size) {
            return false
        }
        for (i in urlArray.indices) {
            if (!(whiteUrlArray[i] == "*" || urlArray[i] == whiteUrlArray[i])) {
                return false
            }
        }
        return true
    }

    // Maps a request URL to the path of the known endpoint it belongs to, for reporting.
    fun getReportUrlPath(httpUrl: HttpUrl?): String {
        // Branches are tried in order and the first match wins, so if one constant appears inside
        // a later one, the earlier branch takes the URL. Regex branches need the constant to be
        // followed by "/" and a digit, and the constant's text is read as a regex pattern.
        return if ((httpUrl?.toString() ?: "").contains(Regex("${Constants.DOWNLOAD_URL}/[0-9]"))) {
            // If the constant itself does not parse as an HttpUrl, "BAD_URL" is returned even
            // though the request matched.
            Constants.DOWNLOAD_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if (httpUrl?.toString()?.contains(Constants.APP_DETAIL_PAGE_URL) == true) {
            Constants.APP_DETAIL_PAGE_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if (httpUrl?.toString()?.contains(Constants.APP_DETAIL_PAGE_BASICINFO_URL) == true) {
            Constants.APP_DETAIL_PAGE_BASICINFO_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if (httpUrl?.toString()?.contains(Constants.APP_DETAIL_PAGE_DETAILTAB_URL) == true) {
            Constants.APP_DETAIL_PAGE_DETAILTAB_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if (httpUrl?.toString()?.contains(Constants.APP_DETAIL_PAGE_RECOMMENDTAB_URL) == true) {
            Constants.APP_DETAIL_PAGE_RECOMMENDTAB_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if (httpUrl?.toString()?.contains(Constants.API_DIRECT_RECOMMEND_URL) == true) {
            Constants.API_DIRECT_RECOMMEND_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if ((httpUrl?.toString() ?: "").contains(Regex("${Constants.CATEGORY_RANK_URL}/[0-9]"))) {
            Constants.CATEGORY_RANK_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if ((httpUrl?.toString() ?: "").contains(Regex("${Constants.SAME_TAG}/[0-9]"))) {
            Constants.SAME_TAG.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if ((httpUrl?.toString() ?: "").contains(Regex("${Constants.RECOMMENDATION_URL}/[0-9]"))) {
            Constants.RECOMMENDATION_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if ((httpUrl?.toString() ?: "").contains(Regex("${Constants.NEW_GAME_CAT}/[0-9]"))) {
            Constants.NEW_GAME_CAT.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if ((httpUrl?.toString() ?: "").contains(Regex("${Constants.APP_SET_ID}/[0-9]"))) {
            Constants.APP_SET_ID.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if ((httpUrl?.toString() ?: "").contains(Regex("${Constants.RECOMMEND_GRID_LIST_URL}/[0-9]"))) {
            Constants.RECOMMEND_GRID_LIST_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if ((httpUrl?.toString() ?: "").contains(Regex("${Constants.SECURITY_DETAIL}/[0-9]"))) {
            Constants.SECURITY_DETAIL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if ((httpUrl?.toString() ?: "").contains(Regex("${Constants.DOWNLOAD_SELF_UPDATE_URL}/[0-9]"))) {
            Constants.DOWNLOAD_SELF_UPDATE_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if (httpUrl?.toString()?.contains(Constants.THIRD_PART_APP_DETAIL_URL) == true) {
            Constants.THIRD_PART_APP_DETAIL_URL.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else if (httpUrl?.toString()?.contains(Constants.APP_PACKAGE) == true) {
            Constants.APP_PACKAGE.toHttpUrlOrNull()?.encodedPath ?: "BAD_URL"
        } else {
            // With no match, the request's own encoded path is used. A null URL gives "BAD_URL".
            httpUrl?.encodedPath ?: "BAD_URL"
        }
    }
}
