/*
 * String constants naming the main, dynamic and obb modules.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall

object ModuleName {
    const val MAIN = "main"
    const val DYNAMIC = "dynamic"
    const val OBB = "obb"
}
