/*
 * Caches whose rows never expire, so trimExpired keeps them all, and which derive digests from
 * JSON objects.
 */
package com.xiaomi.appuniverse.model

import org.json.JSONException
import org.json.JSONObject

sealed class CommonCached: Cached() {
    @Throws(JSONException::class)
    abstract fun getDigest(obj: JSONObject): String?
    override fun isExpired(): Boolean {
        return false
    }
}
