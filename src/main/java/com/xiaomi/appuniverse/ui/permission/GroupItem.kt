/*
 * A titled group of AppPermissionInfo entries rendered by GroupHolder; it is open so the dialog
 * variant can extend it.
 */
package com.xiaomi.appuniverse.ui.permission

import com.xiaomi.appuniverse.business_ui.permission.AppPermissionInfo
import java.util.ArrayList

open class GroupItem(var title: String, var permissionts: ArrayList<AppPermissionInfo>) :
    AppPermissionBaseItem() {
    override fun getType(): ItemType {
        return ItemType.GROUP_ITEM
    }
}
