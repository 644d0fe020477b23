/*
 * Stores one row per package in the subscribe_game_record table of Db.MAIN, keyed by package name.
 * The companion add copies the subscription fields from an AppInfo, stamps the current time and
 * saves synchronously. get, getAll and remove then read or delete rows by that same key.
 */
package com.xiaomi.appuniverse.model

import com.litesuits.orm.db.enums.AssignType
import com.xiaomi.appuniverse.common.db.Db

import com.litesuits.orm.db.annotation.Column
import com.litesuits.orm.db.annotation.PrimaryKey
import com.litesuits.orm.db.annotation.Table

@Table("subscribe_game_record")
class SubscribeGameRecord : DatabaseModel {

    /**
     * The caller assigns this key and the ORM does not generate it, so the empty default must be
     * replaced before saving.
     */
    @Column("package_game")
    @PrimaryKey(AssignType.BY_MYSELF)
    var packageName: String = ""

    @Column("app_id")
    var appId: String? = ""

    @Column("display_name")
    var displayName: String? = ""

    @Column("ext")
    var ext: String? = ""

    @Column("ad_tag_id")
    var adsTagId: String? = ""

    @Column("ads")
    var ads: String? = ""

    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when add builds the
     * record.
     */
    @Column("save_time")
    var saveTime: Long = 0

    constructor()

    override fun toString(): String {
        // Leaves out ads and saveTime, so logs show identity and tagging fields only.
        return "{packageName: $packageName, appId: $appId " +
                ", displayName: $displayName, adsTagId: $adsTagId, ext: $ext}"
    }

    constructor(
            packageName: String
            , appId: String?
            , displayName: String?
            , ext: String?
            , adsTagId: String?
            , ads: String?
            , saveTime: Long
    ) {
        this.packageName = packageName
        this.appId = appId
        this.displayName = displayName
        this.ext = ext
        this.adsTagId = adsTagId
        this.ads = ads
        this.saveTime = saveTime
    }

    companion object {

        const val TAG_SUBSCRIBE_GAME = " [TAG_SUBSCRIBE_GAME] "

        fun add(appInfo: AppInfo) {
            val packageName = appInfo.packageName
            val appId = appInfo.appId
            val displayName = appInfo.displayName
            val ext = appInfo.ext
            val adsTagId = appInfo.adsTagId
            val ads = appInfo.ads
            val now = System.currentTimeMillis()
            // Argument order must match the secondary constructor exactly, because appId,
            // displayName, ext, adsTagId and ads are all String? and a swap would still compile.
            val subscribeGameRecord = SubscribeGameRecord(packageName, appId, displayName, ext, adsTagId, ads, now)
            Db.MAIN.saveSync(subscribeGameRecord)
        }

        fun get(packageName: String): SubscribeGameRecord? {
            return Db.MAIN.queryByPrimaryKey(SubscribeGameRecord::class.java, packageName)
        }

        fun getAll(): List<SubscribeGameRecord> {
            // The cast gives callers a typed List of this class.
            return Db.MAIN.queryAll(SubscribeGameRecord::class.java) as List<SubscribeGameRecord>
        }

        fun remove(packageName: String) {
            Db.MAIN.deleteByPrimaryKey(SubscribeGameRecord::class.java, packageName)
        }
    }
}
