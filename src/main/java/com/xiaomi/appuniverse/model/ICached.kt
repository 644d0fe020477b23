/*
 * Contract for a digest-keyed cache: derive a digest from a request, look up and save entries, and
 * trim or test expiry.
 */
package com.xiaomi.appuniverse.model

interface ICached {
    fun getCached(digest: String): Cached?

    fun saveCached(resultInfo: ResultInfo, ignoredParams: Set<String>): Boolean

    fun getDigest(requestInfo: RequestInfo, ignoredParams: Set<String>): String?

    fun trimExpired()

    fun isExpired(): Boolean
}
