/*
 * Pairs a category order with permission entries; both default to empty lists.
 */
package com.xiaomi.appuniverse.business_ui.permission

data class AppPermissionResponse(
    var categoryOrder: List<String> = mutableListOf(),
    var permissionInfoList: List<AppPermissionInfo> = mutableListOf()
) {
}
