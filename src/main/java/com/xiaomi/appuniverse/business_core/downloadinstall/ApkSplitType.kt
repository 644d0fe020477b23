/*
 * Enumerates APK split kinds, each giving a split name and a priority from 0 to 4.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall

enum class ApkSplitType(override val splitName: String, override val priority: Int) : SplitType {
    STANDALONE("standalone", 0),
    BASE("base", 1),
    CPU("cpu", 2),
    RESOLUTION("resolution", 3),
    LANG("lang", 4)
}
