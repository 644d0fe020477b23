/*
 * Plain holder for a compatibility tag's rank, title, type and description.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class CompatibilityTag(
    var rank: Long? = null,
    var title: String? = null,
    var type: String? = null,
    var desc: String? = null
)
