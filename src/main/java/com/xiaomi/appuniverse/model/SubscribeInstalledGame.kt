/*
 * Persists package name, app id and display name in the subscribe_installed_game table of Db.MAIN,
 * keyed by package name. hasInstalled answers a membership question by loading every stored
 * package name through getInstalledPackages and searching that list.
 */
package com.xiaomi.appuniverse.model

import com.litesuits.orm.db.enums.AssignType
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.util.TextUtils

import com.litesuits.orm.db.annotation.Column
import com.litesuits.orm.db.annotation.PrimaryKey
import com.litesuits.orm.db.annotation.Table

@Table("subscribe_installed_game")
class SubscribeInstalledGame : DatabaseModel {

    @Column("package_game")
    @PrimaryKey(AssignType.BY_MYSELF)
    var packageName: String = ""

    @Column("app_id")
    var appId: String? = ""

    @Column("display_name")
    var displayName: String? = ""

    constructor()

    constructor(packageName: String, appId: String, displayName: String) {
        this.packageName = packageName
        this.appId = appId
        this.displayName = displayName
    }

    companion object {

        fun getInstalledPackages(): List<String> {
            val list = Db.MAIN.queryAll(SubscribeInstalledGame::class.java)
            val result = ArrayList<String>()
            for (subscribeInstalledGame in list) {
                result.add(subscribeInstalledGame.packageName)
            }
            return result
        }

        fun hasInstalled(packageName: String?): Boolean {
            // A null or empty name returns false before any database read.
            if (TextUtils.isEmpty(packageName)) {
                return false
            }
            // Each call reads the whole table and then does a linear contains, so the cost grows
            // with the number of stored rows.
            return getInstalledPackages().contains(packageName)
        }
    }
}
