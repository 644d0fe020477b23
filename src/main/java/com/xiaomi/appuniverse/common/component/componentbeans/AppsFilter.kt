/*
 * Holds two optional length bounds, minLen and maxLen, both null by default.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class AppsFilter(
    var minLen: Int? = null,
    var maxLen: Int? = null,
)
