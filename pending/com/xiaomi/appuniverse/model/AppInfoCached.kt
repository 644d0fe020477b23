package com.xiaomi.appuniverse.model

import j.i.a.b.d.k_2

import org.json.JSONException
import org.json.JSONObject

@k_2("appInfoCachedConnection")
class AppInfoCached : CommonCached() {
    /**
     * Keyed by package name alone, so every request for one package shares a single entry.
     */
    override fun getDigest(requestInfo: RequestInfo, ignoredParams: Set<String>): String? {
        return requestInfo.packageName
    }
    @Throws(JSONException::class)
    override fun getDigest(obj: JSONObject): String? {
        return obj.getString("packageName")?.trim()
    }
}
