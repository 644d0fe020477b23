package com.xiaomi.appuniverse.business_core.downloadinstall

/**
 * The expansion-file splits of the obb module, downloaded main, append, then game patch.
 */
enum class ObbSplitType(override val splitName: String, override val priority: Int) : SplitType {
    MAIN("mainPatch", 0),
    APPEND("appendPatch", 1),
    GAME("gamePatch", 2)
}
