/*
 * Header entry that carries one AppInfo and reports HEAD_ITEM.
 */
package com.xiaomi.appuniverse.ui.permission

import com.xiaomi.appuniverse.model.AppInfo

class HeaderItem(val appInfo: AppInfo) : AppPermissionBaseItem() {
    override fun getType(): ItemType {
        return ItemType.HEAD_ITEM
    }
}
