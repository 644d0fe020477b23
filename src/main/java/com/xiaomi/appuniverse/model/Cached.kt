/*
 * Base for cache rows stored in Db.MAIN, each holding a digest primary key and the raw response
 * text. An instance acts both as a row and as a handle for its runtime class. getCached and
 * trimExpired query by javaClass and ignore the instance's own fields, while saveCached fills this
 * instance and saves it.
 */
package com.xiaomi.appuniverse.model

import com.litesuits.orm.db.enums.AssignType
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.UriUtils

import com.litesuits.orm.db.annotation.Column
import com.litesuits.orm.db.annotation.PrimaryKey

sealed class Cached : ICached {
    @Column("digest")
    @PrimaryKey(AssignType.BY_MYSELF)
    lateinit var digest: String

    @Column("response")
    lateinit var response: String

    override fun getCached(digest: String): Cached? {
        return Db.MAIN.queryByPrimaryKey(javaClass, digest)
    }

    open fun init(resultInfo: ResultInfo, digest: String) {
        this.digest = digest
        this.response = resultInfo.response
    }

    /**
     * The digest comes from the subclass's getDigest. A null or empty digest is logged and returns
     * false without writing anything.
     */
    override fun saveCached(resultInfo: ResultInfo, ignoredParams: Set<String>): Boolean {
        val digest = getDigest(resultInfo.requestInfo, ignoredParams)
        if (!digest.isNullOrEmpty()) {
            init(resultInfo, digest)
            Db.MAIN.save(this)
            return true
        }
        Log.e("CachedConnection", "save ${javaClass.simpleName} cache error as digest is null, url: ${UriUtils.getDigest(resultInfo.requestInfo.url)}")
        return false
    }
    override fun trimExpired() {
        Db.MAIN.queryAll(javaClass).forEach {
            it as Cached
            if (it.isExpired()) {
                Db.MAIN.delete(it)
            }
        }
    }
}
