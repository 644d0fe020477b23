package com.xiaomi.appuniverse.business_ui.permission

import com.google.gson.q.c

/**
 * Every property has a default, so a no-argument constructor exists; id starts at -1, not 0.
 */
data class AppPermissionInfo(
    @c("name")
    var name: String = "",
    @c("summary")
    var summary: String = "",
    @c("icon")
    var icon: String = "",
    @c("description")
    var description: String = "",
    @c("custom")
    var custom: Int = 0,
    @c("id")
    var id: Int = -1,
    @c("category")
    var category: String = "",
    @c("type")
    var type: Int = 0,
    @c("forceDisplay")
    var forceDisplay: Boolean = false) {
}
