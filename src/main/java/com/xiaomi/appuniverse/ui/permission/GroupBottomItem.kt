/*
 * Marker entry for the bottom row; it carries no data.
 */
package com.xiaomi.appuniverse.ui.permission

class GroupBottomItem : AppPermissionBaseItem() {

    override fun getType(): ItemType {
        return ItemType.BOTTOM_ITEM
    }
}
