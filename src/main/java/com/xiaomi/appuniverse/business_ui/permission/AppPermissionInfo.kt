/*
 * Holds a permission record that Gson maps from JSON keys of the same name; a missing key keeps
 * its default.
 */
package com.xiaomi.appuniverse.business_ui.permission

import com.google.gson.annotations.SerializedName

/**
 * id defaults to -1 while the other Int fields default to 0, so an unset id differs from an id of
 * zero.
 */
data class AppPermissionInfo(
    @SerializedName("name")
    var name: String = "",
    @SerializedName("summary")
    var summary: String = "",
    @SerializedName("icon")
    var icon: String = "",
    @SerializedName("description")
    var description: String = "",
    @SerializedName("custom")
    var custom: Int = 0,
    @SerializedName("id")
    var id: Int = -1,
    @SerializedName("category")
    var category: String = "",
    @SerializedName("type")
    var type: Int = 0,
    @SerializedName("forceDisplay")
    var forceDisplay: Boolean = false) {
}
