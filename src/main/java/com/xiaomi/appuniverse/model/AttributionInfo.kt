/*
 * Database row that records a referrer string per package, with two long timestamps for the
 * download start and the install finish.
 */
package com.xiaomi.appuniverse.model

import com.litesuits.orm.db.enums.AssignType

import com.litesuits.orm.db.annotation.Column
import com.litesuits.orm.db.annotation.PrimaryKey
import com.litesuits.orm.db.annotation.Table

@Table("attribution")
class AttributionInfo : DatabaseModel {
    /**
     * The caller sets the primary key; it is not generated, so each package name identifies at
     * most one row.
     */
    @Column("package_name")
    @PrimaryKey(AssignType.BY_MYSELF)
    var pkgName: String = ""

    @Column("referrer")
    var referrer: String = ""

    @Column("start_download_time")
    var startDownloadTime: Long = 0

    @Column("install_finish_time")
    var installFinishTime: Long = 0

    constructor() : super()
    constructor(packageName: String, referrer: String, startDownloadTime: Long, installFinishTime: Long) {
        this.pkgName = packageName
        this.referrer = referrer
        this.startDownloadTime = startDownloadTime
        this.installFinishTime = installFinishTime
    }
}
