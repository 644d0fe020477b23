/*
 * Keeps one row per package in the support_msa_delay_deeplink table of Db.MAIN, together with the
 * time it was added. add logs the name and saves synchronously with the current time, getAll
 * returns every row, and remove logs the name and then deletes by package name.
 */
package com.xiaomi.appuniverse.model

import com.litesuits.orm.db.enums.AssignType
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.util.Log

import com.litesuits.orm.db.annotation.Column
import com.litesuits.orm.db.annotation.PrimaryKey
import com.litesuits.orm.db.annotation.Table

@Table("support_msa_delay_deeplink")
class SupportMsaDelayDeeplinkRecord : DatabaseModel {

    /**
     * The caller assigns this key, so each package name maps to a single row.
     */
    @Column("package_name")
    @PrimaryKey(AssignType.BY_MYSELF)
    var packageName: String = ""

    /**
     * Milliseconds since the epoch, set by add from System.currentTimeMillis.
     */
    @Column("send_time")
    var sendTime: Long = 0

    constructor()

    override fun toString(): String {
        return "{packageName: $packageName, sendTime: $sendTime}"
    }

    constructor(
        packageName: String
        , sendTime: Long
    ) {
        this.packageName = packageName
        this.sendTime = sendTime
    }

    companion object {

        private const val TAG = "SupportMsaDelayDeeplinkRecord"

        fun add(packageName: String) {
            Log.d(TAG, "Add support msa delay deeplink : $packageName")
            val supportMsaDelayDeeplinkRecord = SupportMsaDelayDeeplinkRecord(packageName, System.currentTimeMillis())
            Db.MAIN.saveSync(supportMsaDelayDeeplinkRecord)
        }

        fun getAll(): List<SupportMsaDelayDeeplinkRecord> {
            // The cast gives callers a typed List of this class.
            return Db.MAIN.queryAll(SupportMsaDelayDeeplinkRecord::class.java) as List<SupportMsaDelayDeeplinkRecord>
        }

        fun remove(packageName: String) {
            Log.d(TAG, "Remove support msa delay deeplink : $packageName")
            Db.MAIN.deleteByPrimaryKey(SupportMsaDelayDeeplinkRecord::class.java, packageName)
        }
    }
}
