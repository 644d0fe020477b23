/*
 * Holds the shared log tag, the CachedKey-to-class table that CachedConnection instantiates
 * reflectively, and the default ignored parameter names.
 */
@file:JvmName("CachedConnectionKt")

package com.xiaomi.appuniverse.model

internal const val TAG = "CachedConnection"
val cachedMap: Map<CachedKey, Class<out Cached>> = mapOf(
    CachedKey.NORMAL to NormalCached::class.java, 
    CachedKey.PROXY to LruCached::class.java,
    CachedKey.DOWNLOAD to DownloadCached::class.java,
    CachedKey.APPINFO to AppInfoCached::class.java,
)

/**
 * Default ignoredParams for CachedConnection's overloads.
 */
val defaultIgnoredParams: Set<String> = setOf(
    "installDay",
    "launchDay",
    "session",
    "gpId"
)
