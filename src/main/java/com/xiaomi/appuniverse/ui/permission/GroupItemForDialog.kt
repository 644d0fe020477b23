/*
 * Marks a group for dialog styling in GroupHolder; subTitle and subpermissionts seed title and
 * permissionts, yet reassigning one later leaves the other unchanged.
 */
package com.xiaomi.appuniverse.ui.permission

import com.xiaomi.appuniverse.business_ui.permission.AppPermissionInfo
import java.util.ArrayList

class GroupItemForDialog(var subTitle: String, var subpermissionts: ArrayList<AppPermissionInfo>) :
    GroupItem(subTitle, subpermissionts) {
    override fun getType(): ItemType {
        return ItemType.GROUP_ITEM_FOR_DIALOG
    }
}
