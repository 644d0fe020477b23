/*
 * Keeps fixed sets of OBB and APK split types, exposed as read-only Sets through two top-level
 * getters.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall

private val obbSplits: Set<SplitType> =
    setOf(ObbSplitType.MAIN, ObbSplitType.APPEND, ObbSplitType.GAME)
private val apkSplits: Set<SplitType> = setOf(
    ApkSplitType.STANDALONE,
    ApkSplitType.BASE,
    ApkSplitType.CPU, ApkSplitType.RESOLUTION, ApkSplitType.LANG
)

fun getApkSplits() = apkSplits


fun getObbSplits() = obbSplits
