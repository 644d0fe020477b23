/*
 * Keeps preloaded detail strings in a size-bounded in-memory LRU cache mirrored in a persistent
 * preference file. The shared instance fills the cache from that file on construction when the
 * config flag allows. put writes to both stores, and an eviction from memory also deletes the
 * stored copy, so stored entries follow the cache's evictions. Reads come from memory only.
 */
package com.xiaomi.appuniverse.util.preloadappdetail

import android.util.LruCache
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MmkvManager
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.Trace

/**
 * 详情预加载本地缓存管理
 *
 */
class PreloadAppDetailCacheManager {
    companion object {
        const val TAG = "PreloadAppDetailCache"
        val SP_FILE = PrefUtils.PrefFile.PRELOAD_APP_DETAIL

        // 限制最大缓存大小,单位为字符数
        const val MAX_SIZE = 102400

        @JvmStatic
        fun getCacheKey(callingPackage: String?, deeplink: String?): String? {
            // Either part being null or empty gives no key; otherwise "callingPackage-deeplink" is
            // passed through Coder.encodeMD5.
            if (callingPackage == null || callingPackage.isEmpty() || deeplink == null || deeplink.isEmpty()) {
                return null
            }
            return Coder.encodeMD5("$callingPackage-$deeplink")
        }

        fun getJumpInTypeCacheKey(key: String): String {
            return "${key}_jumpInType"
        }

        @JvmStatic
        val instance: PreloadAppDetailCacheManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PreloadAppDetailCacheManager()
        }
    }

    /**
     * Capacity counts characters because sizeOf returns the value length; e.g. two
     * 60,000-character values cannot both stay, since 120,000 exceeds 102,400.
     */
    private val lruCache =
        object : LruCache<String, String>(MAX_SIZE) {
            override fun sizeOf(key: String, value: String): Int {
                return value.length
            }

            override fun entryRemoved(
                evicted: Boolean,
                key: String?,
                oldValue: String?,
                newValue: String?
            ) {
                Log.d(TAG, "entryRemoved evicted = $evicted, key = $key")
                // Only true evictions delete the stored copy; a replacement through put reports
                // evicted = false, and put writes the new value itself.
                if (evicted) {
                    PrefUtils.remove(key, SP_FILE)
                }
            }
        }

    init {
        // With the flag off the cache starts empty and get misses until put is called, while the
        // file is left untouched.
        if (ClientConfig.get().enablePreloadBasicInfo) {
            Trace.beginSection("PreloadAppDetailCache.readDataFromLocal")
            readDataFromLocal()
            Trace.endSection()
        }
    }

    private fun readDataFromLocal() {
        if (MmkvManager.useMMKV) {
            val mmkv = PrefUtils.getMMKV(SP_FILE)
            val allKeys = mmkv.allKeys()
            if (allKeys != null) {
                // Loading more than MAX_SIZE characters evicts entries loaded earlier, and
                // entryRemoved then deletes them from the file.
                for (key in allKeys) {
                    val value: String? = mmkv.getString(key, null)
                    if (value != null) {
                        lruCache.put(key, value)
                    } else {
                        // Keys whose value cannot be read as a string are removed from the file.
                        PrefUtils.remove(key, SP_FILE)
                    }
                }
            }
        } else {
            val prefFile = PrefUtils.getSharedPref(SP_FILE)
            val all = prefFile.all
            if (all != null) {
                for (entry in all.entries) {
                    val value = entry.value
                    if (value is String) {
                        lruCache.put(entry.key, value)
                    } else {
                        PrefUtils.remove(entry.key, SP_FILE)
                    }
                }
            }
        }
    }

    operator fun get(key: String): String? {
        return lruCache[key]
    }

    fun hasData(key: String): Boolean {
        val data = get(key)
        // An empty string counts as no data.
        return !(data == null || data.isEmpty())
    }

    fun put(key: String, value: String) {
        // Memory is updated first, then the file; after construction, lookups never read the file.
        lruCache.put(key, value)
        PrefUtils.setString(key, value, SP_FILE)
        Log.d(TAG, "cache key=$key")
    }
}
