/*
 * Immutable self-update settings, where only the interval list has no default.
 */
package com.xiaomi.appuniverse.business_core.update.self

data class SelfUpdateConfig(
    val level: Int = 1,
    val position: Int = 1,
    val latestVersion: Int = -1,
    val timeInterval: List<UpdateInterval>
)
