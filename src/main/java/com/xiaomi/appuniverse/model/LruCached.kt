/*
 * A persisted cache entry keyed only by the request's digestParams; init records when the entry
 * was filled, and isExpired always returns false, so the stored result stays usable until removed
 * by other means.
 */
package com.xiaomi.appuniverse.model

import com.xiaomi.appuniverse.common.network.proxy.LruCache
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.MarketUtils

import com.litesuits.orm.db.annotation.Column
import com.litesuits.orm.db.annotation.Table

/**
 * Cache entry for requests made through the lru cached connection; it never expires.
 */
@LruCache(true)
@Table("lruCachedConnection")
class LruCached : Cached() {
    @Column("requestTime")
    var requestTime: Long = 0

    override fun getDigest(requestInfo: RequestInfo, ignoredParams: Set<String>): String? {
        var digest: String? = null
        val digestParams = requestInfo.digestParams
        // With no digestParams the digest is null; otherwise the map's text form is the key in
        // debug builds and its MD5 is the key in all other builds.
        if (digestParams != null) {
            digest = if (MarketUtils.DEBUG) {
                digestParams.toString()
            } else {
                Coder.encodeMD5(digestParams.toString())
            }
        }
        return digest
    }

    override fun init(resultInfo: ResultInfo, digest: String) {
        super.init(resultInfo, digest)
        requestTime = System.currentTimeMillis()
    }

    override fun isExpired(): Boolean =
        false
}
