/*
 * Holds one name and value pair, and either part may be null.
 */
package com.xiaomi.appuniverse.business_ui.detail

class InfoItem(
    val itemName: String?,
    val itemValue: String?
)
