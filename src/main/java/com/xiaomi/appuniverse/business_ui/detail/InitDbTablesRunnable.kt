/*
 * Each run registers the AppInfo table and then the DownloadInstallInfo table with the main
 * database, in that order.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.model.AppInfo

internal object InitDbTablesRunnable : Runnable {
    override fun run() {
        Db.MAIN.initTable(AppInfo::class.java)
        Db.MAIN.initTable(DownloadInstallInfo::class.java)
    }
}
