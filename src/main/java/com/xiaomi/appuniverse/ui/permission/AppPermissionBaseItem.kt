/*
 * Base for permission-page list entries; each subclass reports its own ItemType.
 */
package com.xiaomi.appuniverse.ui.permission

abstract class AppPermissionBaseItem {
    abstract fun getType(): ItemType
}
