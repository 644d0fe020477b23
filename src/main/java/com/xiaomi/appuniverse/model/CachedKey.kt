/*
 * Selects which Cached class in cachedMap serves a lookup or save.
 */
package com.xiaomi.appuniverse.model

enum class CachedKey {
    NORMAL,
    PROXY,
    DOWNLOAD,
    APPINFO,
}
