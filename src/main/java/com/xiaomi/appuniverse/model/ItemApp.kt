/*
 * List entry wrapping an AppInfo, typed TYPE_APP by default with an empty RefInfo.
 */
package com.xiaomi.appuniverse.model

class ItemApp @JvmOverloads constructor(
    type: Int = TYPE_APP,
    val appInfo: AppInfo,
    val refInfo: RefInfo = RefInfo.EMPTY_REF
) : Item(type)
