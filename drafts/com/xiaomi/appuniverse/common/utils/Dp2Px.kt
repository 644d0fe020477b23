package com.xiaomi.appuniverse.common.utils

/**
 * Converts a dp value to whole pixels for the app's display, the same as [Float.dp2Px].
 */
fun dp2Px(value: Float): Int {
    return value.dp2Px()
}
