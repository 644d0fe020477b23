/*
 * Cache rows keyed by package name: a request's digest is its packageName, and a JSON entry's
 * digest is its trimmed "packageName" value.
 */
package com.xiaomi.appuniverse.model

import com.litesuits.orm.db.annotation.Table

import org.json.JSONException
import org.json.JSONObject

@Table("appInfoCachedConnection")
class AppInfoCached : CommonCached() {
    override fun getDigest(requestInfo: RequestInfo, ignoredParams: Set<String>): String? {
        return requestInfo.packageName
    }
    @Throws(JSONException::class)
    override fun getDigest(obj: JSONObject): String? {
        return obj.getString("packageName")?.trim()
    }
}
