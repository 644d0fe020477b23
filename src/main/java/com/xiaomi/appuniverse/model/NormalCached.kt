/*
 * A persisted cache entry keyed by the request url plus its non-ignored parameters. init stamps
 * requestTime and the url, and isExpired compares the elapsed time against cachePeriod.
 */
package com.xiaomi.appuniverse.model

import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.MarketUtils

import com.litesuits.orm.db.annotation.Column
import com.litesuits.orm.db.annotation.Table

import java.util.TreeMap

/**
 * Cache entry for requests made through the cached connection.
 */
@Table("cachedConnection")
class NormalCached : Cached() {
    @Column("requestTime")
    var requestTime: Long = 0

    @Column("url")
    lateinit var url: String

    /**
     * Because elapsed time can never exceed Long.MAX_VALUE, an entry that keeps this default never
     * expires.
     */
    @Column("cachePeriod")
    var cachePeriod = Long.MAX_VALUE

    override fun getDigest(requestInfo: RequestInfo, ignoredParams: Set<String>): String? {
        var digest: String? = null
        val parameter = requestInfo.parameter
        // A request without a Parameter gets a null digest.
        if (parameter != null) {
            /*
             * Collect parameters and their value pairs.
             */
            val inputParams = TreeMap<String, String>()
            val params = parameter.params
            for ((param, value) in params) {
                if (!ignoredParams.contains(param)) {
                    inputParams[param] = value
                }
            }
            /*
             * Join the url with the sorted parameters.
             */
            val urlWithTags = requestInfo.url + "/" + inputParams.toString()
            digest = if (MarketUtils.DEBUG_NETWORK) urlWithTags else Coder.encodeMD5(urlWithTags)
        }
        return digest
    }

    override fun init(resultInfo: ResultInfo, digest: String) {
        super.init(resultInfo, digest)
        requestTime = System.currentTimeMillis()
        url = resultInfo.requestInfo.url
    }

    /**
     * For example, requestTime 1000, cachePeriod 500 and now 1600 give 600 > 500, so the entry is
     * expired.
     */
    override fun isExpired(): Boolean =
        System.currentTimeMillis() - requestTime > cachePeriod
}
