/*
 * Holds an icon, market name and type, each mutable and nullable.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class LoadMoreChannelData(
    var icon: String?,

    var marketName: String?,

    var type: String?,
)
