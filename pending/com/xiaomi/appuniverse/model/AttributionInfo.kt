package com.xiaomi.appuniverse.model

import com.litesuits.orm.db.enums.AssignType

import j.i.a.b.d.c
import j.i.a.b.d.j_2
import j.i.a.b.d.k_2

@k_2("attribution")
class AttributionInfo : DatabaseModel {
    @c("package_name")
    @j_2(AssignType.BY_MYSELF)
    var pkgName: String = ""

    @c("referrer")
    var referrer: String = ""

    @c("start_download_time")
    var startDownloadTime: Long = 0

    @c("install_finish_time")
    var installFinishTime: Long = 0

    constructor() : super()
    /**
     * Sets every column directly; the no-argument constructor instead leaves pkgName and referrer
     * empty and both times at zero.
     */
    constructor(packageName: String, referrer: String, startDownloadTime: Long, installFinishTime: Long) {
        this.pkgName = packageName
        this.referrer = referrer
        this.startDownloadTime = startDownloadTime
        this.installFinishTime = installFinishTime
    }
}
