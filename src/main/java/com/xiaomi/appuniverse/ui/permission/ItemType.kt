package com.xiaomi.appuniverse.ui.permission

/**
 * Row kinds of the permission list; the ordinal is the adapter's view type.
 */
enum class ItemType {
    HEAD_ITEM,
    GROUP_HEADER_ITEM,
    GROUP_ITEM,
    GROUP_ITEM_FOR_DIALOG,
    BOTTOM_ITEM
}
