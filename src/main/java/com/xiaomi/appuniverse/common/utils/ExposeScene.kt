/*
 * Enumerates two exposure scenes, video and normal, with no behaviour of their own.
 */
package com.xiaomi.appuniverse.common.utils

enum class ExposeScene {
    VIDEO,
    NORMAL,
}
