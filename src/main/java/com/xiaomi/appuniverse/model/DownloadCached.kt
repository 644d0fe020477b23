/*
 * A cache entry stored in the "downloadCachedConnection" table. Its digest is the request URL's
 * last path segment, so query parameters do not affect it, or the trimmed "id" field when built
 * from JSON.
 */
package com.xiaomi.appuniverse.model

import android.net.Uri

import com.litesuits.orm.db.annotation.Table

import org.json.JSONException
import org.json.JSONObject

@Table("downloadCachedConnection")
class DownloadCached : CommonCached() {
    override fun getDigest(requestInfo: RequestInfo, ignoredParams: Set<String>): String? {
        val uri = Uri.parse(requestInfo.url)
        return uri.lastPathSegment
    }

    @Throws(JSONException::class)
    override fun getDigest(obj: JSONObject): String? {
        // getString throws JSONException when "id" is missing.
        val id = obj.getString("id")
        return id?.trim()
    }
}
