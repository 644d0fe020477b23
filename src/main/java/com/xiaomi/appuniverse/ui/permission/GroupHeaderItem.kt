/*
 * Header entry holding a mutable title and subtitle for a group.
 */
package com.xiaomi.appuniverse.ui.permission

class GroupHeaderItem(var title: String, var subTitle: String) : AppPermissionBaseItem() {

    override fun getType(): ItemType {
        return ItemType.GROUP_HEADER_ITEM
    }
}
